// Stand-in for the host platform: a kind of run configuration.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ConfigurationType {
  @NotNull String getDisplayName();

  @NotNull String getConfigurationTypeDescription();

  @Nullable Icon getIcon();

  @NotNull String getId();

  ConfigurationFactory @NotNull [] getConfigurationFactories();

  default @Nullable String getHelpTopic() {
    return null;
  }
}
