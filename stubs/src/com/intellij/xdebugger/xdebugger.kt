// Stand-in for the host platform: the debugger session.
package com.intellij.xdebugger

/**
 * Declares none of the platform session's members.
 */
interface XDebugSession
