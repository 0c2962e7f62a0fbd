/*
 * Holds the settings of a Bun run configuration: script path, working directory, application and
 * runtime parameters, a stop-on-entry flag and environment variables. All but the environment
 * variables live in BunRunConfigurationOptions. The path properties convert between the stored
 * system-independent form and a system-dependent, trimmed form for callers. Environment variables
 * sit in a separate field, so readExternal and writeExternal must save them beside the options.
 * checkConfiguration checks the working directory before the script path, and getProgramPath
 * resolves a relative script against the working directory.
 */
package com.intellij.javascript.bun.runConfiguration.run

import com.intellij.execution.Executor
import com.intellij.execution.configuration.EmptyRunProfileState
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RefactoringListenerProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.util.ProgramParametersUtil
import com.intellij.execution.util.ScriptFileUtil
import com.intellij.javascript.bun.BunBundle
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.refactoring.listeners.RefactoringElementListener
import com.intellij.util.PathUtil
import com.jetbrains.nodejs.run.NodeJsRunConfiguration

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

import org.jdom.Element

class BunRunConfiguration(project: Project, factory: ConfigurationFactory, name: String)
  : LocatableConfigurationBase<BunRunConfigurationOptions>(project, factory, name), RefactoringListenerProvider {

  /**
   * Not kept in options, so it is saved and restored only through readExternal and writeExternal.
   */
  internal var envVariables: EnvironmentVariablesData = EnvironmentVariablesData.DEFAULT

  var filePath: String?
    get() {
      // The stored path gets the current OS's separators and is trimmed, and a blank result
      // becomes null, so callers never see an empty string.
      return toSystemDependentNameAndTrim(options.program)
    }
    set(value) {
      // An empty value is stored as null, unlike the workingDirectory setter, which stores an
      // empty string for null.
      options.program = PathUtil.toSystemIndependentName(StringUtil.nullize(value))
    }

  var workingDirectory: String?
    get() {
      return toSystemDependentNameAndTrim(options.workingDirectory)
    }
    set(value) {
      // A null value is stored as an empty string, which the getter still reports as null.
      options.workingDirectory = PathUtil.toSystemIndependentName(StringUtil.notNullize(value))
    }

  var applicationParameters: String?
    get() = options.applicationParameters
    set(value) {
      options.applicationParameters = value

    }

  var runtimeParameters: String?
    get() = options.runtimeParameters
    set(value) {
      options.runtimeParameters = value
    }

  var stopOnEntry: Boolean
    get() = options.stopOnEntry
    set(value) {
      options.stopOnEntry = value
    }

  override fun getOptions(): BunRunConfigurationOptions {
    return super.getOptions() as BunRunConfigurationOptions
  }

  override fun suggestedName(): String {
    val path = options.program
    // Example: a program of "/p/src/app.ts" suggests "app.ts", and an unset program gives an empty
    // name.
    return if (path != null) PathUtil.getFileName(path) else ""
  }

  @Throws(RuntimeConfigurationException::class)
  override fun checkConfiguration() {
    val directory = workingDirectory?.let { Paths.get(it) }
    // A null, relative or non-directory working directory fails here, so the script checks below
    // only run with an absolute, existing directory.
    if (directory?.isAbsolute != true
        || !Files.isDirectory(directory)) {
      throw RuntimeConfigurationError(
        BunBundle.message("bun.run.configuration.error.incorrect.workingDirectory.text")
      )
    }
    val mainScriptFilePath = filePath
    if (mainScriptFilePath.isNullOrEmpty()) {
      throw RuntimeConfigurationError(
        BunBundle.message("bun.run.configuration.error.incorrect.file.path.text")
      )
    }
    val pathToJsFile = ProgramParametersUtil.expandPathAndMacros(mainScriptFilePath, null, project)
    // Equal strings mean the expansion changed nothing, so the path is checked only in that case.
    if (pathToJsFile == mainScriptFilePath) {
      // Only validate paths that contain no macros to expand.
      NodeJsRunConfiguration.validatePath(directory, pathToJsFile)
    }
  }

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return EmptyRunProfileState.INSTANCE
  }

  override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> {
    return BunRunConfigurationEditor(project)
  }

  internal fun getProgramPath(): Path {
    // Macros are expanded first, then getLocalFilePath turns the result into a local file path.
    val path = ScriptFileUtil.getLocalFilePath(
      ProgramParametersUtil.expandPathAndMacros(filePath, null, project)
    )
    val programPath = Path.of(path)
    val workingDirectory = workingDirectory
    // Example: a filePath of "src/index.ts" with working directory "/home/app" gives
    // "/home/app/src/index.ts"; an absolute path, or a null working directory, returns the path as
    // it is.
    return if (!programPath.isAbsolute && workingDirectory != null) {
      Path.of(workingDirectory, path)
    }
    else programPath
  }

  override fun getRefactoringElementListener(element: PsiElement?): RefactoringElementListener? {
    return null
  }

  override fun readExternal(element: Element) {
    super.readExternal(element)

    // The superclass reads the options, and the environment variables come from the same element.
    envVariables = EnvironmentVariablesData.readExternal(element)
  }

  override fun writeExternal(element: Element) {
    super.writeExternal(element)

    // Environment variables equal to the default are not written.
    envVariables.writeExternalNoDefault(element)
  }

  private fun toSystemDependentNameAndTrim(path: String?): String? {
    // A null path becomes an empty string before trimming, so nullize turns it back into null.
    return StringUtil.nullize((PathUtil.toSystemDependentName(path) ?: "").trim())
  }
}
