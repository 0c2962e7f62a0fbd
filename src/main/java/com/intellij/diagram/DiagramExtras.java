package com.intellij.diagram;

import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.settings.GraphSettings;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Optional parts a provider may supply; by default there are none.
 */
public class DiagramExtras<T> {
  /**
   * Null means the provider has no layouter of its own.
   */
  public @Nullable Layouter getCustomLayouter(@NotNull GraphSettings settings, @Nullable Project project) {
    return null;
  }
}
