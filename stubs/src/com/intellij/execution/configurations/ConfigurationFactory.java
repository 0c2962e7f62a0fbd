// Stand-in for the host platform: creates run configurations of a type.
package com.intellij.execution.configurations;

import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class ConfigurationFactory {
  private final ConfigurationType myType;

  protected ConfigurationFactory(@NotNull ConfigurationType type) {
    myType = type;
  }

  /** For a type that is its own factory. */
  protected ConfigurationFactory() {
    myType = null;
  }

  public @NotNull ConfigurationType getType() {
    return myType != null ? myType : (ConfigurationType)this;
  }

  public abstract @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project);

  public @NotNull String getId() {
    return getType().getId();
  }

  public @NotNull String getName() {
    return getType().getDisplayName();
  }

  public @Nullable Icon getIcon() {
    return getType().getIcon();
  }

  public @Nullable Class<? extends BaseState> getOptionsClass() {
    return null;
  }
}
