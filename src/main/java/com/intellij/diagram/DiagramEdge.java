/*
 * A directed link from a source node to a target node, carrying relationship info and an optional
 * name.
 */
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public interface DiagramEdge<T> {
  @NotNull DiagramNode<T> getSource();

  @NotNull DiagramNode<T> getTarget();

  @NotNull DiagramRelationshipInfo getRelationship();

  default @NotNull String getName() {
    return "";
  }
}
