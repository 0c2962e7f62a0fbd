/*
 * Service that gives out child scopes of the injected scope, so their work is cancelled when that
 * scope is.
 */
package com.intellij.docker

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job

/** Holds the Docker plugin's application-wide coroutine scope. */
@Service
class DockerMainCoroutineScopeHolder(val scope: CoroutineScope) {
  fun createChildScope(isSupervisor: Boolean): CoroutineScope {
    val parent = scope.coroutineContext.job
    // With a SupervisorJob child, one failing coroutine leaves its siblings running. With a plain
    // Job, one failure cancels the whole child scope.
    return CoroutineScope(scope.coroutineContext + if (isSupervisor) SupervisorJob(parent) else Job(parent))
  }

  companion object {
    fun getInstance(): DockerMainCoroutineScopeHolder = service()
  }
}
