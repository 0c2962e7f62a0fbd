// Stand-in for the host platform: a Node run on the local target.
package com.intellij.javascript.nodejs.execution

import com.intellij.execution.process.ProcessOutput
import com.intellij.execution.process.captureOutput
import com.intellij.openapi.project.Project
import java.io.File

class NodeTargetRun(val project: Project, val workingDirectory: String, val interpreter: String = "node") {
  val commandLineBuilder = CommandLineBuilder()

  class CommandLineBuilder {
    val parameters = ArrayList<String>()
    fun addParameter(parameter: String) {
      parameters += parameter
    }
  }

  /** The local target sees the same paths as the IDE. */
  fun convertTargetPathToLocalPath(path: String): String = path

  fun execute(): ProcessOutput = captureOutput(listOf(interpreter) + commandLineBuilder.parameters, File(workingDirectory))
}
