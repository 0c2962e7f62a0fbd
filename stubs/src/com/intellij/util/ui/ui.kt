// Stand-in for the host platform: Swing helpers.
package com.intellij.util.ui

import javax.swing.SwingUtilities

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
}
