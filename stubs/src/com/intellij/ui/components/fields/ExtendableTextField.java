// Stand-in for the host platform: a text field that can carry extensions (icons, macros).
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;

public class ExtendableTextField extends JBTextField {
  public ExtendableTextField() {
  }

  public ExtendableTextField(int columns) {
    super(columns);
  }

  /** Tooltips of the extensions (icons with actions) added to the field. */
  public final java.util.List<String> extensions = new java.util.ArrayList<>();

  public void addExtension(@org.jetbrains.annotations.NotNull String tooltip) {
    extensions.add(tooltip);
  }
}
