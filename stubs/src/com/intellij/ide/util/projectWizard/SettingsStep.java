// Stand-in for the host platform: a wizard step taking settings fields.
package com.intellij.ide.util.projectWizard;

import javax.swing.JComponent;
import org.jetbrains.annotations.NotNull;

public interface SettingsStep {
  WizardContext getContext();

  void addSettingsField(@NotNull String label, @NotNull JComponent field);

  void addSettingsComponent(@NotNull JComponent component);
}
