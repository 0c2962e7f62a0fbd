// Stand-in for the host platform: a debug adapter run as a Node.js script.
package com.intellij.javascript.debugger.dap.launcher

import com.intellij.openapi.project.Project
import com.intellij.platform.dap.connection.DebugAdapterHandle

/** Runs `node <script> <arguments>` with [environment] added, or connects to [port] when one is given. */
class NodeJsBasedDebugAdapter(
  val project: Project,
  val scriptPath: String,
  val arguments: List<String>,
  val environment: Map<String, String>,
  val port: Int?,
) : DebugAdapterHandle {
  val commandLine: List<String> get() = listOf("node", scriptPath) + arguments

  override fun toString(): String = "${environment.entries.joinToString("") { "${it.key}=${it.value} " }}${commandLine.joinToString(" ")}" +
                                    (port?.let { " (port $it)" } ?: "")
}
