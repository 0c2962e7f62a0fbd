// Stand-in for the host platform: JavaScript debugger editors.
package com.intellij.javascript.debugger

import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider

class JSDebuggerEditorsProvider : XDebuggerEditorsProvider()
