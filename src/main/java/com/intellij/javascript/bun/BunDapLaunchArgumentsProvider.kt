/*
 * Converts a Bun run or attach configuration into the argument map sent with the debug adapter's
 * start request. For a run configuration, it reads the Bun executable path from project settings
 * and rejects programs on WSL UNC paths. It also rewrites a WSL working directory to its Linux
 * form, picks a transport and adds "args", "runtimeArgs" and "env" only when they have content. An
 * attach configuration sends only its url. isApplicable limits which profiles reach
 * getLaunchArguments, and any other profile there throws.
 */
package com.intellij.javascript.bun

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.execution.wsl.WslPath
import com.intellij.javascript.bun.runConfiguration.attach.BunAttachConfiguration
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfiguration
import com.intellij.javascript.bun.settings.BunSettingsService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.LaunchRequestArguments

@Suppress("UnstableApiUsage")
internal class BunDapLaunchArgumentsProvider : DapLaunchArgumentsProvider {

  /**
   * executorId is ignored, so both Bun configuration types qualify for every executor.
   */
  override fun isApplicable(executorId: String, profile: RunProfile): Boolean {
    return profile is BunRunConfiguration
           || profile is BunAttachConfiguration
  }

  override fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments {
    return when (profile) {
      is BunRunConfiguration -> {
        val settings = BunSettingsService.getService(project).state
        // When no Bun path is configured this stays null, and the "runtime" entry below is then
        // stored as null.
        val bunRuntimePath = settings.bunPath?.let { FileUtil.toSystemDependentName(it) }

        val runOptions = profile.options
        val programPath = profile.getProgramPath().toString()

        // Debugging scripts located in a WSL UNC path is not supported
        if (isRunningOnWsl(programPath)) {
          throw ExecutionException(BunBundle.message("bun.run.configuration.error.wsl.not.supported"))
        }
        // WSL UNC program paths were already rejected above, so this gives "tcp" on Windows and
        // "native" on every other system.
        val transport =
          if (SystemInfo.isWindows && !WslPath.isWslUncPath(programPath)) "tcp"
          else "native"

        // Only the working directory can still be a WSL UNC path here; for example
        // \\wsl$\Ubuntu\home\app becomes /home/app.
        val workingDirectory = convertFromWslPathIfNeeded(profile.workingDirectory)
        // The program path already failed the WSL check, so this returns it unchanged.
        val program = convertFromWslPathIfNeeded(programPath)
        val envVariables = profile.envVariables
        val launchRequestArguments = buildMap {
          put("runtime", bunRuntimePath)
          put("program", program)
          val applicationParameters = runOptions.applicationParameters
          // Macros are expanded and the string is split into separate arguments; a null or blank
          // value leaves out the "args" key entirely.
          if (!applicationParameters.isNullOrBlank()) {
            val args = ProgramParametersConfigurator.expandMacrosAndParseParameters(runOptions.applicationParameters)
            put("args", args)
          }
          val runtimeParameters = runOptions.runtimeParameters
          if (!runtimeParameters.isNullOrBlank()) {
            val runtimeArgs = ProgramParametersConfigurator.expandMacrosAndParseParameters(runOptions.runtimeParameters)
            put("runtimeArgs", runtimeArgs)
          }
          put("cwd", workingDirectory)
          put("stopOnEntry", runOptions.stopOnEntry)
          put("transport", transport)
          // The "env" key is added only when at least one variable is defined.
          if (envVariables.envs.isNotEmpty()) {
            put("env", envVariables.envs)
          }
        }
        LaunchRequestArguments(BunDebugAdapter, DapStartRequest.Launch, launchRequestArguments)
      }
      is BunAttachConfiguration -> {
        // Attaching still uses the Launch request type, with the target url as its only argument.
        LaunchRequestArguments(BunDebugAdapter, DapStartRequest.Launch, mapOf("url" to profile.url))
      }
      else -> {
        // This is reached only when a caller skips isApplicable.
        throw IllegalArgumentException("Unsupported Run Configuration: $profile")
      }
    }
  }

  /**
   * Returns the Linux path for a WSL UNC path, or null if that path cannot be parsed; any other
   * input, including null, comes back unchanged.
   */
  private fun convertFromWslPathIfNeeded(path: String?): String? {
    return if (isRunningOnWsl(path)) {
      WslPath.parseWindowsUncPath(path)?.linuxPath
    }
    else path
  }

  /**
   * A null path counts as not being on WSL.
   */
  private fun isRunningOnWsl(path: String?): Boolean {
    return path != null && WslPath.isWslUncPath(path)
  }
}
