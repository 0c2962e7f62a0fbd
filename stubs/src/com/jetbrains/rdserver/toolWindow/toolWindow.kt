// Stand-in for the host platform: how tool windows work for guests of a collaboration session.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession
import java.util.concurrent.ConcurrentHashMap

enum class BackendToolWindowMode {
  SUPPORTED, UNSUPPORTED;

  fun isUnsupported(): Boolean = this == UNSUPPORTED
}

object BackendToolWindowModeProvider {
  /** Tool windows whose mode is known; any other is supported. */
  val modes: MutableMap<String, BackendToolWindowMode> = ConcurrentHashMap()

  @JvmStatic
  fun getBackendToolWindowMode(id: String, session: ClientProjectSession): BackendToolWindowMode =
    modes[id] ?: BackendToolWindowMode.SUPPORTED
}
