/*
 * Records which diagram nodes, notes and edges are selected in the graph view as identity sets,
 * and later reapplies that selection. makeSnapshot walks the graph's selected nodes and edges
 * through GraphSelectionService and turns each diagram object behind them into an identity.
 * restoreAsync, run as a graph action, clears the selection and then selects every current model
 * node, note, edge and note edge whose identity is in the sets. Node matching uses the identifying
 * element and note flag rather than the node object itself.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNoteEdge;
import com.intellij.diagram.DiagramNoteNode;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.services.GraphSelectionService;
import com.intellij.openapi.graph.view.Graph2D;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class DiagramSelectionSnapshot implements DiagramSnapshot {
  /**
   * Holds identities of both ordinary nodes and notes, which the identity's note flag tells apart.
   */
  private final @NotNull Set<DiagramNodeIdentity<Object>> mySelectedNodes;
  private final @NotNull Set<DiagramEdgeIdentity<Object>> mySelectedEdges;

  public static final class Factory implements DiagramSnapshotFactory<DiagramSelectionSnapshot> {
    private static final @NotNull Factory INSTANCE = new Factory();

    public static @NotNull Factory getInstance() {
      return INSTANCE;
    }

    @Override
    public @NotNull DiagramSelectionSnapshot makeSnapshot(@NotNull DiagramBuilder builder) {
      return builder.getActionExecutor().suppressComputableReadLockAssertion(() -> {
        final HashSet<DiagramNodeIdentity<Object>> selectedNodes = new HashSet<>();
        final HashSet<DiagramEdgeIdentity<Object>> selectedEdges = new HashSet<>();
        GraphSelectionService.getInstance().forEachSelectedNode(builder.getGraph(), (final @NotNull Node node) -> {
          DiagramNode<?> diagramNode = builder.getNodeObject(node);
          // Graph nodes with no diagram object behind them are skipped, so they are never
          // restored.
          if (diagramNode != null) {
            //noinspection unchecked
            selectedNodes.add(DiagramNodeIdentity.of((DiagramNode<Object>)diagramNode));
          }
        });
        GraphSelectionService.getInstance().forEachSelectedEdge(builder.getGraph(), (final @NotNull Edge edge) -> {
          DiagramEdge<?> diagramEdge = builder.getEdgeObject(edge);
          if (diagramEdge != null) {
            //noinspection unchecked
            selectedEdges.add(DiagramEdgeIdentity.of((DiagramEdge<Object>)diagramEdge));
          }
        });
        // The sets are passed on without copying; nothing else refers to them once the lambda
        // returns.
        return new DiagramSelectionSnapshot(selectedNodes, selectedEdges);
      });
    }
  }

  private DiagramSelectionSnapshot(@NotNull Set<DiagramNodeIdentity<Object>> selectedNodes,
                                   @NotNull Set<DiagramEdgeIdentity<Object>> selectedEdges) {
    mySelectedNodes = selectedNodes;
    mySelectedEdges = selectedEdges;
  }

  @Override
  public @NotNull CompletableFuture<Void> restoreAsync(@NotNull DiagramBuilder builder) {
    return builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
      final Graph2D graph2D = builder.getGraph();
      // Clearing first means elements that are selected now but absent from the snapshot end up
      // unselected.
      graph2D.unselectAll();
      for (DiagramNode<?> node : builder.getDataModel().getNodes()) {
        if (mySelectedNodes.contains(DiagramNodeIdentity.of(node))) {
          graph2D.setSelected(builder.getNode(node), true);
        }
      }
      // Notes are read from getNotes separately from getNodes, and their identities carry the note
      // flag, so a note and the node it is attached to are matched independently.
      for (DiagramNoteNode<?> node : builder.getDataModel().getNotes().values()) {
        if (mySelectedNodes.contains(DiagramNodeIdentity.of(node))) {
          graph2D.setSelected(builder.getNode(node), true);
        }
      }
      for (DiagramEdge<?> edge : builder.getDataModel().getEdges()) {
        if (mySelectedEdges.contains(DiagramEdgeIdentity.of(edge))) {
          graph2D.setSelected(builder.getEdge(edge), true);
        }
      }
      // Note edges come from their own collection and are restored the same way as ordinary edges.
      for (DiagramNoteEdge<?> edge : builder.getDataModel().getNoteEdges()) {
        if (mySelectedEdges.contains(DiagramEdgeIdentity.of(edge))) {
          graph2D.setSelected(builder.getEdge(edge), true);
        }
      }
    });
  }

  /**
   * True when the node's identity was recorded as selected; a note and its attached node give
   * separate answers.
   */
  public boolean containsRecordFor(@NotNull DiagramNode<?> node) {
    return mySelectedNodes.contains(DiagramNodeIdentity.of(node));
  }

  public boolean containsRecordFor(@NotNull DiagramEdge<?> edge) {
    return mySelectedEdges.contains(DiagramEdgeIdentity.of(edge));
  }
}
