// Stand-in for the host platform: editors used to type watches and conditions.
package com.intellij.xdebugger.evaluation

/**
 * Declares none of the platform provider's abstract members.
 */
abstract class XDebuggerEditorsProvider
