/*
 * Bundles a node snapshot, an edge snapshot and a group-node snapshot into one restorable diagram
 * snapshot. It also gives subclasses a factory that holds the three per-element factories.
 * Restoring hands all three restores to the graph builder's action executor as a single graph
 * action, so they run together on the graph thread and the caller gets a future. The
 * containsRecordFor overloads tell callers whether a given node, edge or group was recorded, and
 * choose the inner snapshot by argument type.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;

import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;

/**
 * A parameter recorded for every node, edge and group node of a diagram.
 */
public abstract class DiagramGraphElementsParamsSnapshot<
  N extends DiagramNodesParamSnapshot.NodeParamSnapshot,
  E extends DiagramEdgesParamSnapshot.EdgeParamSnapshot,
  G extends DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshot> implements DiagramSnapshot {
  private final @NotNull DiagramNodesParamSnapshot<N> myNodesSnapshot;
  private final @NotNull DiagramEdgesParamSnapshot<E> myEdgesSnapshot;
  private final @NotNull DiagramGroupNodesParamSnapshot<G> myGroupNodesSnapshot;

  protected DiagramGraphElementsParamsSnapshot(@NotNull DiagramNodesParamSnapshot<N> nodesSnapshot,
                                               @NotNull DiagramEdgesParamSnapshot<E> edgesSnapshot,
                                               @NotNull DiagramGroupNodesParamSnapshot<G> groupNodesSnapshot) {
    myNodesSnapshot = nodesSnapshot;
    myEdgesSnapshot = edgesSnapshot;
    myGroupNodesSnapshot = groupNodesSnapshot;
  }

  /**
   * Puts the recorded parameters back on the graph thread; elements without a record are left as they are.
   */
  @Override
  public @NotNull CompletableFuture<Void> restoreAsync(@NotNull DiagramBuilder builder) {
    // The order is nodes, then edges, then group nodes. If one restore throws, the later ones do
    // not run.
    return builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
      myNodesSnapshot.restoreTo(builder);
      myEdgesSnapshot.restoreTo(builder);
      myGroupNodesSnapshot.restoreTo(builder);
    });
  }

  /**
   * Each overload asks only its own inner snapshot. The answer reflects the elements present when
   * that snapshot was made, not the current graph.
   */
  public boolean containsRecordFor(@NotNull DiagramNode<?> node) {
    return myNodesSnapshot.containsRecordFor(node);
  }

  public boolean containsRecordFor(@NotNull DiagramEdge<?> edge) {
    return myEdgesSnapshot.containsRecordFor(edge);
  }

  public boolean containsRecordFor(@NotNull NodeGroupDescriptor group) {
    return myGroupNodesSnapshot.containsRecordFor(group);
  }

  /**
   * Holds the three per-element factories for a subclass's makeSnapshot. The builder-wide default
   * makeSnapshot of each factory yields the snapshot that the matching constructor argument takes.
   */
  public abstract static class Factory<
    S extends DiagramGraphElementsParamsSnapshot<N, E, G>,
    N extends DiagramNodesParamSnapshot.NodeParamSnapshot,
    E extends DiagramEdgesParamSnapshot.EdgeParamSnapshot,
    G extends DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshot> implements DiagramSnapshotFactory<S> {
    protected final @NotNull DiagramNodesParamSnapshot.NodeParamSnapshotFactory<N> myNodeSnapshotFactory;
    protected final @NotNull DiagramEdgesParamSnapshot.EdgeParamSnapshotFactory<E> myEdgeSnapshotFactory;
    protected final @NotNull DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshotFactory<G> myGroupNodeSnapshotFactory;

    protected Factory(@NotNull DiagramNodesParamSnapshot.NodeParamSnapshotFactory<N> nodeSnapshotFactory,
                      @NotNull DiagramEdgesParamSnapshot.EdgeParamSnapshotFactory<E> edgeSnapshotFactory,
                      @NotNull DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshotFactory<G> groupNodeSnapshotFactory) {
      myNodeSnapshotFactory = nodeSnapshotFactory;
      myEdgeSnapshotFactory = edgeSnapshotFactory;
      myGroupNodeSnapshotFactory = groupNodeSnapshotFactory;
    }
  }
}
