// Stand-in for the host platform: the JavaScript plug-in's messages (answers the key).
package com.intellij.lang.javascript

object JavaScriptBundle {
  /**
   * The params are ignored; the platform's bundle formats them into the looked-up text.
   */
  @JvmStatic
  fun message(key: String, vararg params: Any): String = key
}
