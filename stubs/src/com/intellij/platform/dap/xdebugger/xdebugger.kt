// Stand-in for the host platform: the debug process driving a DAP session.
package com.intellij.platform.dap.xdebugger

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import kotlinx.coroutines.CoroutineScope

abstract class DapXDebugProcess(
  val session: XDebugSession,
  val dapDebugSession: DapDebugSession,
  val xDebugProcessScope: CoroutineScope,
  val globalScope: CoroutineScope,
  val debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  val executionEnvironment: ExecutionEnvironment,
  val executionResult: ExecutionResult?,
  val startRequestType: DapStartRequest,
  val startRequestArguments: Map<String, Any>,
) {
  abstract fun getEditorsProvider(): XDebuggerEditorsProvider

  /** The line breakpoint handler for the descriptor's line breakpoint type. */
  @Suppress("UNCHECKED_CAST")
  open fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = arrayOf(
    object : XBreakpointHandler<XBreakpoint<Any?>>(
      debugAdapterDescriptor.breakpointsDescription.lineBreakpointType as Class<out XBreakpointType<XBreakpoint<Any?>, *>>) {
      override fun registerBreakpoint(breakpoint: XBreakpoint<Any?>) { dapDebugSession.breakpointManager.lineBreakpoints += breakpoint }
      override fun unregisterBreakpoint(breakpoint: XBreakpoint<Any?>, temporary: Boolean) { dapDebugSession.breakpointManager.lineBreakpoints -= breakpoint }
    })
}
