/*
 * Tells the DAP platform how to start and talk to the Bun debug adapter. The descriptor it builds
 * maps JavaScript line and exception breakpoints, and launches the adapter script bundled with the
 * plugin under a Node.js-based launcher. For each session it also creates a BunDebugProcess. Two
 * registry keys tune the launch: a non-negative bun.dap.debug.port is passed to the launcher, and
 * a non-empty bun.dap.log.path adds a --logPath argument. Setting either key also sets NODE_ENV to
 * development.
 */
package com.intellij.javascript.bun

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.breakpoints.JavaScriptBreakpointType
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.javascript.debugger.dap.launcher.NodeJsBasedDebugAdapter
import com.intellij.lang.javascript.psi.util.JSPluginPathManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.dap.DapBreakpointsDescription
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapExceptionBreakpoint
import com.intellij.platform.dap.DapExceptionInfo
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.DebugAdapterSupportProvider
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugSession
import kotlinx.coroutines.CoroutineScope
import java.io.IOException
import java.nio.file.Path

@Suppress("UnstableApiUsage")
private class BunDebugAdapterSupportProvider : DebugAdapterSupportProvider<BunDebugAdapter> {

  /**
   * This is the same object the descriptor reports as its id, so the provider and the descriptor
   * refer to one adapter.
   */
  override val adapterId: BunDebugAdapter = BunDebugAdapter

  override fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<BunDebugAdapter> {
    return object : DebugAdapterDescriptor<BunDebugAdapter> {
      override val id: BunDebugAdapter = BunDebugAdapter

      override val breakpointsDescription: DapBreakpointsDescription = object : DapBreakpointsDescription(
        JavaScriptBreakpointType::class.java,
        JavaScriptExceptionBreakpointType::class.java
      ) {
        // Only JavaScript exception breakpoints with JavaScriptExceptionBreakpointProperties can
        // match. A null exception name matches every exception. Otherwise the name must equal the
        // adapter's full type name once surrounding double quotes are removed, so "\"TypeError\""
        // matches TypeError. A missing type name never equals a set name.
        override fun doesExceptionMatchBreakpoint(exceptionInfo: DapExceptionInfo, breakpoint: DapExceptionBreakpoint): Boolean {
          val ideBreakpoint = breakpoint.ideBreakpoint
          if (ideBreakpoint.type !is JavaScriptExceptionBreakpointType) return false
          val exceptionProperties = ideBreakpoint.properties as? JavaScriptExceptionBreakpointProperties ?: return false
          if (exceptionProperties.exceptionName != null && exceptionProperties.exceptionName != exceptionInfo.rawDetails?.fullTypeName?.removeSurrounding("\"")) return false
          return true
        }
      }

      override suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle {
        // A negative registry value becomes null, so -1 means no port is passed to the launcher.
        val debugPort = Registry.get("bun.dap.debug.port").asInteger().takeIf { it >= 0 }
        val debugAdapterExecutable = getDebugAdapterFile()
        val logPath = Registry.get("bun.dap.log.path").asString()
        val additionalRuntimeArguments: List<String> = when {
          // A leading ~ in the configured path is expanded to the user's home directory before it
          // is passed as --logPath.
          logPath.isNotEmpty() -> listOf("--logPath=${OSAgnosticPathUtil.expandUserHome(logPath)}")
          else -> emptyList()
        }
        val additionalEnvs: Map<String, String> = when {
          // NODE_ENV is set to development when either debugging option is active; with neither
          // set, no extra variables are added.
          debugPort != null || logPath.isNotEmpty() -> mapOf("NODE_ENV" to "development")
          else -> emptyMap()
        }
        // A new launcher handle is built on every launch, with the resolved script path, the extra
        // arguments and variables, and the port, which may be null.
        return NodeJsBasedDebugAdapter(
          project,
          debugAdapterExecutable.toString(),
          additionalRuntimeArguments,
          additionalEnvs,
          debugPort
        )
      }

      override fun createXDebugProcess(
        session: XDebugSession,
        dapDebugSession: DapDebugSession,
        xDebugProcessScope: CoroutineScope,
        globalScope: CoroutineScope,
        debugAdapterDescriptor: DebugAdapterDescriptor<*>,
        executionEnvironment: ExecutionEnvironment,
        executionResult: ExecutionResult?,
        startRequestType: DapStartRequest,
        startRequestArguments: Map<String, Any>,
      ): DapXDebugProcess {
        // All session and start-request values are handed to BunDebugProcess unchanged.
        return BunDebugProcess(
          session,
          dapDebugSession,
          xDebugProcessScope,
          globalScope,
          debugAdapterDescriptor,
          executionEnvironment,
          executionResult,
          startRequestType,
          startRequestArguments
        )
      }
    }
  }

  /**
   * Resolves the bundled adapter script inside bun/debug-adapter/dist; an IOException is rethrown
   * as an unchecked RuntimeException, which aborts the adapter launch.
   */
  private fun getDebugAdapterFile(): Path {
    return try {
      JSPluginPathManager.getPluginResource(javaClass, DEBUG_ADAPTER_FILE_NAME, "bun/debug-adapter/dist")
    }
    catch (e: IOException) {
      throw RuntimeException(e)
    }
  }

  companion object {
    /**
     * This path is relative to the dist directory passed to getPluginResource.
     */
    const val DEBUG_ADAPTER_FILE_NAME = "debug-adapter/bun-debug-adapter-server.js"
  }
}
