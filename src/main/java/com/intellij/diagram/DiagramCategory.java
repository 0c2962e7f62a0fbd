package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/**
 * A kind of node content (fields, methods, ...) that can be shown or hidden.
 */
public class DiagramCategory {
  /**
   * No equals override, so two categories with the same name are different categories.
   */
  private final @NotNull String myName;

  public DiagramCategory(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }
}
