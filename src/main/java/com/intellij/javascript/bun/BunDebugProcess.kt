/*
 * Runs a Bun debug session on top of the generic DAP debug process. It adds JavaScript expression
 * editors and handling for JavaScript exception breakpoints. BunDebugAdapterSupportProvider
 * creates one per session and passes every constructor value straight to DapXDebugProcess.
 */
package com.intellij.javascript.bun

import com.intellij.execution.ExecutionResult
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.debugger.JSDebuggerEditorsProvider
import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointType
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapStartRequest
import com.intellij.platform.dap.DebugAdapterDescriptor
import com.intellij.platform.dap.xdebugger.DapXDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import kotlinx.coroutines.CoroutineScope

@Suppress("UnstableApiUsage")
class BunDebugProcess(
  session: XDebugSession,
  dapDebugSession: DapDebugSession,
  xDebugProcessScope: CoroutineScope,
  globalScope: CoroutineScope,
  debugAdapterDescriptor: DebugAdapterDescriptor<*>,
  executionEnvironment: ExecutionEnvironment,
  executionResult: ExecutionResult?,
  startRequestType: DapStartRequest,
  startRequestArguments: Map<String, Any>,
) : DapXDebugProcess(session, dapDebugSession, xDebugProcessScope, globalScope, debugAdapterDescriptor, executionEnvironment, executionResult, startRequestType, startRequestArguments) {

  /**
   * One editors provider is created per process and returned on every call.
   */
  private val _editorsProvider = JSDebuggerEditorsProvider()
  override fun getEditorsProvider(): XDebuggerEditorsProvider = _editorsProvider
  /**
   * The exception handler is appended after the inherited handlers and shares the session's
   * DapDebugSession, so exception breakpoints go through the same adapter connection.
   */
  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> =
    super.getBreakpointHandlers() + JavaScriptExceptionBreakpointHandler(dapDebugSession, JavaScriptExceptionBreakpointType::class.java)

}
