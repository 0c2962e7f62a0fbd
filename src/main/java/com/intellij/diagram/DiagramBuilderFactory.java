package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public final class DiagramBuilderFactory {
  /**
   * One shared instance; it holds no state.
   */
  private static final @NotNull DiagramBuilderFactory INSTANCE = new DiagramBuilderFactory();

  public static @NotNull DiagramBuilderFactory getInstance() {
    return INSTANCE;
  }

  private DiagramBuilderFactory() {
  }

  /**
   * The builder the data model belongs to; a builder showing another's model (a preview) differs from it.
   */
  public @NotNull DiagramBuilder getModelBuilder(@NotNull DiagramBuilder builder) {
    // Falls back to the given builder when the model's user data holds none.
    final DiagramBuilder modelBuilder = builder.getDataModel().getUserData(DiagramDataKeys.GRAPH_BUILDER);
    return modelBuilder != null ? modelBuilder : builder;
  }
}
