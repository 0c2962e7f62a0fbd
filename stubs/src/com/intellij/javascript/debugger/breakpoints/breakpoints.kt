// Stand-in for the host platform: JavaScript line and exception breakpoint types.
package com.intellij.javascript.debugger.breakpoints

import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointType

class JavaScriptBreakpointProperties

class JavaScriptBreakpointType : XBreakpointType<XBreakpoint<JavaScriptBreakpointProperties>, JavaScriptBreakpointProperties>(
  "javascript", "JavaScript Line Breakpoints")

class JavaScriptExceptionBreakpointProperties(var exceptionName: String? = null, var uncaughtOnly: Boolean = false)

class JavaScriptExceptionBreakpointType : XBreakpointType<XBreakpoint<JavaScriptExceptionBreakpointProperties>, JavaScriptExceptionBreakpointProperties>(
  "javascript-exception", "JavaScript Exception Breakpoints")
