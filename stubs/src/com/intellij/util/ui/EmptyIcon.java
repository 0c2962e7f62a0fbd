// Stand-in for the host platform: a blank icon.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public final class EmptyIcon implements Icon {
  public static final Icon ICON_16 = new EmptyIcon(16);
  public static final Icon ICON_0 = new EmptyIcon(0);
  private final int mySize;

  private EmptyIcon(int size) {
    mySize = size;
  }

  public static Icon create(int size) {
    return new EmptyIcon(size);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    // The size is unscaled here, while the platform's EmptyIcon scales it with the UI.
    return mySize;
  }

  @Override
  public int getIconHeight() {
    return mySize;
  }
}
