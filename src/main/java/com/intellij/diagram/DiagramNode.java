package com.intellij.diagram;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of a diagram, standing for its identifying element.
 */
public interface DiagramNode<T> {
  /**
   * Never null; FolderModel derives each node's name from it.
   */
  @NotNull T getIdentifyingElement();

  /**
   * May be null when the node has no tooltip.
   */
  @Nullable @Nls String getTooltip();

  /**
   * Computes what the node shows ahead of painting; called on the EDT.
   */
  default void precachePresentation() {
  }
}
