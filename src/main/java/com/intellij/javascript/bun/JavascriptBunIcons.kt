/*
 * Loads the Bun icon once, using this plugin's class loader.
 */
package com.intellij.javascript.bun

import com.intellij.ui.IconManager
import javax.swing.Icon

object JavascriptBunIcons {
  @JvmField
  val Bun: Icon = IconManager.getInstance().getIcon("icons/bun.svg", JavascriptBunIcons::class.java.classLoader)
}
