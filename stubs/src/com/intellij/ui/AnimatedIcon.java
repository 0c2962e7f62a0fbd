// Stand-in for the host platform: a progress icon (blank and still here).
package com.intellij.ui;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public final class AnimatedIcon {
  public static final class Default {
    public static final Icon INSTANCE = EmptyIcon.create(16);
  }
}
