// Stand-in for the host platform: a way to reach a started debug adapter.
package com.intellij.platform.dap.connection

interface DebugAdapterHandle
