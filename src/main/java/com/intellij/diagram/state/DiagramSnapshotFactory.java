/*
 * Builds a snapshot of a diagram builder's current state so that it can be restored later.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;

import org.jetbrains.annotations.NotNull;

public interface DiagramSnapshotFactory<S extends DiagramSnapshot> {
  @NotNull S makeSnapshot(@NotNull DiagramBuilder builder);
}
