// Stand-in for the host platform: restarts the project's TypeScript language services.
package com.intellij.lang.typescript.compiler.ui

import com.intellij.openapi.components.Service
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.PROJECT)
class TypeScriptServiceRestartService {
  /** How many restarts were requested; the stand-in host runs no language services. */
  val restarts = AtomicInteger()

  fun restartServices(force: Boolean) {
    restarts.incrementAndGet()
  }
}
