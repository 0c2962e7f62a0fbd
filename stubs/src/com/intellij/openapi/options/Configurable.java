// Stand-in for the host platform: a settings page.
package com.intellij.openapi.options;

import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  default @Nullable String getHelpTopic() {
    return null;
  }

  @Nullable JComponent createComponent();

  boolean isModified();

  void apply() throws ConfigurationException;

  default void reset() {
  }

  default void disposeUIResources() {
  }

  /** Marks a page of a feature in beta. */
  interface Beta {
  }
}
