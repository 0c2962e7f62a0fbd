// Stand-in for the host platform: a configuration type that is its own single factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public abstract class SimpleConfigurationType extends ConfigurationFactory implements ConfigurationType {
  private final String myId;
  private final String myName;
  private final String myDescription;
  private final NotNullLazyValue<Icon> myIcon;

  protected SimpleConfigurationType(@NotNull String id, @NotNull String name, @NotNull String description, @NotNull NotNullLazyValue<Icon> icon) {
    myId = id;
    myName = name;
    myDescription = description;
    myIcon = icon;
  }

  @Override public @NotNull String getId() { return myId; }
  @Override public @NotNull String getDisplayName() { return myName; }
  @Override public @NotNull String getName() { return myName; }
  @Override public @NotNull String getConfigurationTypeDescription() { return myDescription; }
  @Override public @NotNull Icon getIcon() { return myIcon.getValue(); }
  @Override public ConfigurationFactory @NotNull [] getConfigurationFactories() { return new ConfigurationFactory[]{this}; }
}
