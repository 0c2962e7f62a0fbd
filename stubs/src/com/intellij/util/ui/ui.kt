// Stand-in for the host platform: Swing helpers and colours of the current theme.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.SwingUtilities

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)
}

object JBUI {
  object CurrentTheme {
    object Validator {
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xFFF5E6)
    }
  }
}
