/*
 * Connects the IDE's JavaScript exception breakpoints to a DAP debug session. Each register or
 * unregister call queues a command on the session's command processor, and that command adds or
 * removes an exception breakpoint on the session's breakpoint manager. Both paths build the DAP
 * breakpoint the same way from the breakpoint's current properties: the uncaught-only flag picks
 * the filter, and an exception name, if set, becomes the condition.
 */
package com.intellij.javascript.bun

import com.intellij.javascript.debugger.breakpoints.JavaScriptExceptionBreakpointProperties
import com.intellij.platform.dap.DapDebugSession
import com.intellij.platform.dap.DapExceptionBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointType

class JavaScriptExceptionBreakpointHandler(
  private val dapDebugSession: DapDebugSession,
  breakpointTypeClass: Class<out XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, *>>,
) : XBreakpointHandler<XBreakpoint<JavaScriptExceptionBreakpointProperties>>(breakpointTypeClass) {

  override fun registerBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>) {
    dapDebugSession.commandProcessor.submitCommand {
      // The breakpoint manager is read inside the queued command rather than when the call
      // arrives, so it is looked up only when the command runs.
      val breakpointManager = dapDebugSession.breakpointManager
      breakpointManager.addExceptionBreakpoint(this, breakpoint.toDapExceptionBreakpoint())
    }
  }

  override fun unregisterBreakpoint(breakpoint: XBreakpoint<JavaScriptExceptionBreakpointProperties>, temporary: Boolean) {
    dapDebugSession.commandProcessor.submitCommand {
      val breakpointManager = dapDebugSession.breakpointManager
      breakpointManager.removeExceptionBreakpoint(this, breakpoint.toDapExceptionBreakpoint())
    }
  }

  private fun XBreakpoint<JavaScriptExceptionBreakpointProperties>.toDapExceptionBreakpoint(): DapExceptionBreakpoint {
    val exceptionName = properties.exceptionName
    // A null exception name means no condition, so every exception matching the filter stops. A
    // name is compared as a string literal, e.g. TypeError gives "error.name == \"TypeError\"".
    val condition = exceptionName?.let { "error.name == \"$exceptionName\"" }
    // For example, uncaughtOnly true gives the filter "uncaught", and false gives "all", which
    // also covers caught exceptions.
    val filter = if (properties.uncaughtOnly) "uncaught" else "all"
    return DapExceptionBreakpoint.create(filter, condition, this)
  }
}
