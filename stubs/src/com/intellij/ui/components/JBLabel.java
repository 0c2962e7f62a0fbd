// Stand-in for the host platform: a label.
package com.intellij.ui.components;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JBLabel extends JLabel {
  public JBLabel(Icon icon) {
    super(icon);
  }
}
