package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramNode;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One recorded parameter per node (notes included) of the graph, keyed by node identity.
 */
public final class DiagramNodesParamSnapshot<N extends DiagramNodesParamSnapshot.NodeParamSnapshot> {
  /**
   * Keyed by DiagramNodeIdentity.of(node) both when recording and when looking up, so nodes with
   * equal identities share one record.
   */
  private final @NotNull Map<DiagramNodeIdentity<Object>, N> mySnapshots;

  private DiagramNodesParamSnapshot(@NotNull Map<DiagramNodeIdentity<Object>, N> snapshots) {
    mySnapshots = snapshots;
  }

  public boolean containsRecordFor(@NotNull DiagramNode<?> node) {
    return mySnapshots.containsKey(DiagramNodeIdentity.of(node));
  }

  /**
   * Puts the recorded parameter back on each node of the graph that has a record.
   */
  public void restoreTo(@NotNull DiagramBuilder builder) {
    // Walks the graph's current nodes, so records for nodes that have gone are skipped.
    for (DiagramNode<Object> node : builder.getNodeObjects()) {
      final N snapshot = mySnapshots.get(DiagramNodeIdentity.of(node));
      if (snapshot != null) snapshot.restoreTo(builder, node);
    }
  }

  public interface NodeParamSnapshot {
    void restoreTo(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node);
  }

  @FunctionalInterface
  public interface NodeParamSnapshotFactory<N extends NodeParamSnapshot> {
    @NotNull N makeSnapshot(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node);

    /**
     * Records the parameter of every node of the graph.
     */
    default @NotNull DiagramNodesParamSnapshot<N> makeSnapshot(@NotNull DiagramBuilder builder) {
      final Map<DiagramNodeIdentity<Object>, N> snapshots = new HashMap<>();
      for (DiagramNode<Object> node : builder.getNodeObjects()) {
        // A later node with the same identity overwrites the earlier record.
        snapshots.put(DiagramNodeIdentity.of(node), makeSnapshot(builder, node));
      }
      return new DiagramNodesParamSnapshot<>(snapshots);
    }
  }
}
