// Stand-in for the host platform: a run configuration with its editor and checks.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunConfiguration extends RunProfile, Cloneable {
  @Nullable ConfigurationFactory getFactory();

  void setName(@NotNull String name);

  @NotNull SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  @NotNull Project getProject();

  default @NotNull ConfigurationType getType() {
    ConfigurationFactory factory = getFactory();
    // Throws when there is no factory, where the host falls back to its unknown configuration
    // type.
    if (factory == null) throw new IllegalStateException("No factory for " + getName());
    return factory.getType();
  }

  default void checkConfiguration() throws RuntimeConfigurationException {
  }
}
