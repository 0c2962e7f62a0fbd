// Stand-in for the host platform: breakpoints, their types and the handlers a debug process offers.
package com.intellij.xdebugger.breakpoints

interface XBreakpoint<P> {
  val type: XBreakpointType<*, P>
  val properties: P
}

abstract class XBreakpointType<B : XBreakpoint<P>, P>(val id: String, val title: String)

abstract class XBreakpointHandler<B : XBreakpoint<*>>(val breakpointTypeClass: Class<out XBreakpointType<B, *>>) {
  abstract fun registerBreakpoint(breakpoint: B)
  abstract fun unregisterBreakpoint(breakpoint: B, temporary: Boolean)
}
