// Stand-in for the host platform: a run configuration with a name (possibly generated) and options made from its factory's options class.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class LocatableConfigurationBase<T> implements RunConfiguration {
  private final Project myProject;
  private final ConfigurationFactory myFactory;
  private final LocatableRunConfigurationOptions myOptions;
  private String myName;

  protected LocatableConfigurationBase(@NotNull Project project, @NotNull ConfigurationFactory factory, @Nullable String name) {
    myProject = project;
    myFactory = factory;
    myName = name;
    try {
      Class<?> optionsClass = factory.getOptionsClass();
      myOptions = optionsClass == null ? new LocatableRunConfigurationOptions()
                                       : (LocatableRunConfigurationOptions)optionsClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public @NotNull LocatableRunConfigurationOptions getOptions() { return myOptions; }
  @Override public @NotNull Project getProject() { return myProject; }
  @Override public @Nullable ConfigurationFactory getFactory() { return myFactory; }
  @Override public @NotNull String getName() { return myName == null ? "" : myName; }
  @Override public void setName(@NotNull String name) { myName = name; }

  public @Nullable String suggestedName() { return null; }

  public void setGeneratedName() {
    String name = suggestedName();
    if (name != null) setName(name);
  }

  /** The options as `<option name="..." value="..."/>` children of the element. */
  public void readExternal(@NotNull Element element) { ConfigurationsKt.readOptions(myOptions, element); }

  /**
   * Writes every non-null public option, defaults included, while the host's state serialization
   * leaves out values still equal to their defaults.
   */
  public void writeExternal(@NotNull Element element) { ConfigurationsKt.writeOptions(myOptions, element); }
}
