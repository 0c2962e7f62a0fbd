// Stand-in for the host platform: colours of the current theme.
package com.intellij.util.ui

import java.awt.Color

object JBUI {
  object CurrentTheme {
    object Validator {
      @JvmStatic
      fun warningBackgroundColor(): Color = Color(0xFFF5E6)
    }
  }
}
