// Stand-in for the host platform: running tasks under progress.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/**
 * The project and title are ignored and no dialog is shown, unlike the platform, which runs the
 * action under a modal progress dialog.
 */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
