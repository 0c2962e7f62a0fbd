// Stand-in for the host platform: the help browser.
package com.intellij.openapi.help

class HelpManager {
  /**
   * Prints the topic instead of opening the help browser as the platform does.
   */
  fun invokeHelp(helpId: String?) {
    println("Help topic: $helpId")
  }

  companion object {
    private val instance = HelpManager()
    @JvmStatic
    fun getInstance(): HelpManager = instance
  }
}
