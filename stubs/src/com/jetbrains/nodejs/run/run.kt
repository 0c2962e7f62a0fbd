// Stand-in for the host platform: the Node.js run configuration and its script path check.
package com.jetbrains.nodejs.run

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.LocatableRunConfigurationOptions
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

abstract class NodeJsRunConfiguration(project: Project, factory: ConfigurationFactory, name: String)
  : LocatableConfigurationBase<LocatableRunConfigurationOptions>(project, factory, name) {
  companion object {
    /** The JavaScript file, resolved against the working directory when relative, must be an existing file. */
    @JvmStatic
    fun validatePath(workingDirectory: Path?, path: String?) {
      if (path.isNullOrBlank()) throw RuntimeConfigurationError("JavaScript file is not specified")
      val file = workingDirectory?.resolve(path) ?: Path.of(path)
      if (!Files.isRegularFile(file)) throw RuntimeConfigurationError("JavaScript file not found: $file")
    }
  }
}
