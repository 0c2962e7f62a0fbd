// Stand-in for the host platform: the editor of a remote server's settings and the host's cloud messages.
package com.intellij.remoteServer

import javax.swing.JComponent

abstract class RemoteServerConfigurable {
  abstract fun createComponent(): JComponent?
  abstract fun isModified(): Boolean
  abstract fun apply()
  abstract fun reset()

  /** Whether the host shows its own "Test connection" button for this server. */
  open fun canCheckConnection(): Boolean = true
}

/** Answers with the key, followed by the parameters where there are some. */
object CloudBundle {
  fun message(key: String, vararg params: Any): String = listOf(key, *params).joinToString(" ")
}
