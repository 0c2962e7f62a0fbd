// Stand-in for the host platform: tool windows with their decorators, and their listeners.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecoratorImpl?
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}

  companion object {
    val TOPIC: Topic<ToolWindowManagerListener> = Topic.create("tool window events", ToolWindowManagerListener::class.java)
  }
}
