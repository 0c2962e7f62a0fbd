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

  /** Paints the empty text, greyed, while the field is empty. */
  @Override
  protected void paintComponent(java.awt.Graphics g) {
    super.paintComponent(g);
    if (!getText().isEmpty() || myEmptyText.getText().isEmpty()) return;
    g.setColor(java.awt.Color.GRAY);
    g.drawString(myEmptyText.getText(), getInsets().left, getBaseline(getWidth(), getHeight()));
  }
}
