// Stand-in for the host platform: a text field with a placeholder text.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;
import org.jetbrains.annotations.NotNull;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
  private final StatusText myEmptyText = new StatusText();

  public JBTextField() {
  }

  public JBTextField(String text) {
    super(text);
  }

  public JBTextField(int columns) {
    super(columns);
  }

  public @NotNull StatusText getEmptyText() {
    return myEmptyText;
  }
}
