/*
 * Records one parameter per edge of a diagram builder and later puts each one back on the edge
 * with the same identity. The factory's default makeSnapshot walks the builder's edges, calls the
 * per-edge makeSnapshot for each, and wraps the results. restoreTo walks the builder's current
 * edges and hands each matched record its edge.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One recorded parameter per edge (note edges included) of the graph, keyed by edge identity.
 */
public final class DiagramEdgesParamSnapshot<E extends DiagramEdgesParamSnapshot.EdgeParamSnapshot> {
  private final @NotNull Map<DiagramEdgeIdentity<Object>, E> mySnapshots;

  private DiagramEdgesParamSnapshot(@NotNull Map<DiagramEdgeIdentity<Object>, E> snapshots) {
    mySnapshots = snapshots;
  }

  public boolean containsRecordFor(@NotNull DiagramEdge<?> edge) {
    return mySnapshots.containsKey(DiagramEdgeIdentity.of(edge));
  }

  public void restoreTo(@NotNull DiagramBuilder builder) {
    for (DiagramEdge<Object> edge : builder.getEdgeObjects()) {
      // Edges added after the snapshot have no record and are skipped. Recorded edges that no
      // longer exist are never visited.
      final E snapshot = mySnapshots.get(DiagramEdgeIdentity.of(edge));
      if (snapshot != null) snapshot.restoreTo(builder, edge);
    }
  }

  public interface EdgeParamSnapshot {
    void restoreTo(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge);
  }

  @FunctionalInterface
  public interface EdgeParamSnapshotFactory<E extends EdgeParamSnapshot> {
    @NotNull E makeSnapshot(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge);

    default @NotNull DiagramEdgesParamSnapshot<E> makeSnapshot(@NotNull DiagramBuilder builder) {
      final Map<DiagramEdgeIdentity<Object>, E> snapshots = new HashMap<>();
      for (DiagramEdge<Object> edge : builder.getEdgeObjects()) {
        // If two edges have equal identity, only the later record is kept.
        snapshots.put(DiagramEdgeIdentity.of(edge), makeSnapshot(builder, edge));
      }
      return new DiagramEdgesParamSnapshot<>(snapshots);
    }
  }
}
