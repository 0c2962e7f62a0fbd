// Stand-in for the host platform: the Debug Adapter Protocol support the plug-in hands its parts to.
package com.intellij.platform.dap

import com.intellij.execution.ExecutionResult
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.platform.dap.connection.DebugAdapterHandle
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType
import kotlinx.coroutines.CoroutineScope

open class DebugAdapterId(val id: String, val presentableName: String) {
  override fun toString(): String = id
}

enum class DapStartRequest { Launch, Attach }

data class LaunchRequestArguments(val adapterId: DebugAdapterId, val requestType: DapStartRequest, val arguments: Map<String, Any?>)

interface DapLaunchArgumentsProvider {
  fun isApplicable(executorId: String, profile: RunProfile): Boolean
  fun getLaunchArguments(project: Project, profile: RunProfile): LaunchRequestArguments

  companion object {
    val EP_NAME = ExtensionPointName<DapLaunchArgumentsProvider>("com.intellij.platform.dap.launchArgumentsProvider")

    /** What the host sends to the adapter when [profile] is started with [executorId]. */
    fun findLaunchArguments(project: Project, executorId: String, profile: RunProfile): LaunchRequestArguments? =
      EP_NAME.extensionList.firstOrNull { it.isApplicable(executorId, profile) }?.getLaunchArguments(project, profile)
  }
}

interface DebugAdapterSupportProvider<T : DebugAdapterId> {
  val adapterId: T
  fun createDebugAdapterDescriptor(project: Project): DebugAdapterDescriptor<T>

  companion object {
    val EP_NAME = ExtensionPointName<DebugAdapterSupportProvider<*>>("com.intellij.platform.dap.debugAdapterSupportProvider")
  }
}

interface DebugAdapterDescriptor<T : DebugAdapterId> {
  val id: T
  val breakpointsDescription: DapBreakpointsDescription
  suspend fun launchDebugAdapter(environment: ExecutionEnvironment, executionResult: ExecutionResult?, sessionId: String): DebugAdapterHandle
  fun createXDebugProcess(
    session: XDebugSession, dapDebugSession: DapDebugSession, xDebugProcessScope: CoroutineScope, globalScope: CoroutineScope,
    debugAdapterDescriptor: DebugAdapterDescriptor<*>, executionEnvironment: ExecutionEnvironment, executionResult: ExecutionResult?,
    startRequestType: DapStartRequest, startRequestArguments: Map<String, Any>,
  ): DapXDebugProcess
}

open class DapBreakpointsDescription(
  val lineBreakpointType: Class<out XBreakpointType<*, *>>,
  val exceptionBreakpointType: Class<out XBreakpointType<*, *>>,
) {
  open fun doesExceptionMatchBreakpoint(exceptionInfo: DapExceptionInfo, breakpoint: DapExceptionBreakpoint): Boolean = true
}

/** The adapter's `exceptionInfo` answer; [rawDetails] is its `details`. */
class DapExceptionInfo(val exceptionId: String, val rawDetails: ExceptionDetails?)

class ExceptionDetails(val typeName: String?, val fullTypeName: String?)

/** A DAP `ExceptionFilterOptions` entry tied to the IDE breakpoint it came from. */
data class DapExceptionBreakpoint(val filterId: String, val condition: String?, val ideBreakpoint: XBreakpoint<*>) {
  companion object {
    fun create(filterId: String, condition: String?, ideBreakpoint: XBreakpoint<*>): DapExceptionBreakpoint =
      DapExceptionBreakpoint(filterId, condition, ideBreakpoint)
  }
}

/** Receiver of a command run by [DapCommandProcessor]. */
class DapCommand

/** Runs commands one at a time, in order of submission. */
class DapCommandProcessor {
  @Synchronized
  fun submitCommand(command: DapCommand.() -> Unit) = DapCommand().command()
}

/** Breakpoints set in the adapter; line ones as `setBreakpoints`, exception ones as `setExceptionBreakpoints` filter options. */
class DapBreakpointManager {
  val lineBreakpoints = mutableListOf<XBreakpoint<*>>()
  val exceptionBreakpoints = mutableListOf<DapExceptionBreakpoint>()
  fun addExceptionBreakpoint(command: DapCommand, breakpoint: DapExceptionBreakpoint) { exceptionBreakpoints += breakpoint }
  fun removeExceptionBreakpoint(command: DapCommand, breakpoint: DapExceptionBreakpoint) { exceptionBreakpoints -= breakpoint }
}

class DapDebugSession {
  val commandProcessor = DapCommandProcessor()
  val breakpointManager = DapBreakpointManager()
}
