/*
 * Base for a diagram kind. Subclasses must give an id and a node content manager. By default there
 * are empty visibility and ordering managers, no scope manager, and one default extras object per
 * provider, which subclasses can override.
 */
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a diagram kind hands to the framework: its managers and extras.
 */
public abstract class DiagramProvider<T> {
  private final @NotNull DiagramExtras<T> myExtras = new DiagramExtras<>();

  public abstract @NotNull String getID();

  public abstract @NotNull DiagramNodeContentManager createNodeContentManager();

  public @NotNull DiagramVisibilityManager createVisibilityManager() {
    // Each call makes a new empty manager.
    return new DiagramVisibilityManager() {};
  }

  public @NotNull DiagramItemOrderingManager createItemOrderingManager() {
    return new DiagramItemOrderingManager() {};
  }

  public @Nullable DiagramScopeManager<T> createScopeManager(@NotNull Project project) {
    return null;
  }

  public @NotNull DiagramExtras<T> getExtras() {
    return myExtras;
  }
}
