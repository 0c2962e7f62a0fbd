/*
 * Describes what a diagram shows: its project and the nodes and edges to draw, typed by the
 * element the nodes stand for.
 */
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The nodes and edges a diagram shows.
 */
public interface DiagramDataView<T> {
  @NotNull Project getProject();

  @NotNull Collection<? extends DiagramNode<T>> getNodes();

  @NotNull Collection<? extends DiagramEdge<T>> getEdges();
}
