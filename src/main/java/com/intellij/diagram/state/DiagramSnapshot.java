package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A record of some state of a diagram that can be put back later.
 */
public interface DiagramSnapshot {
  /**
   * The returned future tells callers when the recorded state is back on the builder.
   */
  @NotNull CompletableFuture<Void> restoreAsync(@NotNull DiagramBuilder builder);
}
