/*
 * Bridges diagram model objects and the graph held by a DiagramBuilder, for both selection state
 * and per-node highlight colors. Selection queries walk the graph's selected nodes or edges and
 * turn each one into its model object through the builder, skipping graph elements that have no
 * model object. Most graph access goes through the builder's action executor: reads use
 * computeReadAction, while setSelected uses runGraphActionAsync and so may take effect after the
 * call returns. Permanent highlight colors live in a map in each builder's user data, so each
 * builder keeps its own colors.
 */
package com.intellij.diagram.util;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNoteNode;
import com.intellij.diagram.state.DiagramNodeIdentity;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.EdgeCursor;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.base.NodeCursor;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;
import com.intellij.openapi.graph.services.GraphSelectionService;
import com.intellij.openapi.util.Key;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DiagramSelectionService {
    /**
     * User-data key for the identity-to-color map; the map exists on a builder only after the
     * first setPermanentHighlighting call on it.
     */
    @NotNull
    private static final Key<Map<DiagramNodeIdentity, Color>> PERMANENT_HIGHLIGHTING_MAP_KEY = Key.create("com.intellij.diagram.util.DiagramSelectionService.PERMANENT_HIGHLIGHTING_MAP_KEY");

    @NotNull
    private static final DiagramSelectionService INSTANCE = new DiagramSelectionService();

    @NotNull
    public static DiagramSelectionService getInstance() {
        return INSTANCE;
    }

    /**
     * Private, so the only instance is INSTANCE, reached through getInstance.
     */
    private DiagramSelectionService() {
    }

    public boolean isSelected(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node) {
        return builder.getGraphBuilder().getActionExecutor().computeReadAction(() -> {
            // A node the builder cannot map to a graph node makes this throw NullPointerException,
            // with a message telling the caller to run DiagramBuilder.update() first.
            Node graphNode = Objects.requireNonNull(builder.getNode(node), "Node " + node.getTooltip() + " is not in the model. Or model was not updated. Call DiagramBuilder.update()");
            return builder.getGraph().isSelected(graphNode);
        });
    }

    public void setSelected(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node, boolean state) {
        // The lookup runs inside the queued action, so an unmapped node fails when the action
        // runs, not in the caller.
        builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
            Node graphNode = Objects.requireNonNull(builder.getNode(node), "Node " + node.getTooltip() + " is not in the model. Or model was not updated. Call DiagramBuilder.update()");
            builder.getGraph().setSelected(graphNode, state);
        });
    }

    public boolean isSelected(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge) {
        return builder.getGraphBuilder().getActionExecutor().computeReadAction(() -> {
            // Same rule as for nodes; the message shows the edge's toString because edges have no
            // tooltip here.
            Edge graphEdge = Objects.requireNonNull(builder.getEdge(edge), "Edge " + edge + " is not in the model. Or model was not updated. Call DiagramBuilder.update()");
            return builder.getGraph().isSelected(graphEdge);
        });
    }

    public void setSelected(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge, boolean state) {
        builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
            Edge graphEdge = Objects.requireNonNull(builder.getEdge(edge), "Edge " + edge + " is not in the model. Or model was not updated. Call DiagramBuilder.update()");
            builder.getGraph().setSelected(graphEdge, state);
        });
    }

    @NotNull
    public List<DiagramNode<?>> getSelectedNodes(@NotNull DiagramBuilder builder) {
        return builder.getGraphBuilder().getActionExecutor().computeReadAction(() -> {
            ArrayList<DiagramNode<?>> result = new ArrayList<>();
            // The cursor visits each selected graph node once, and a node whose getNodeObject is
            // null is left out, so the list can be shorter than the graph's selection count.
            NodeCursor c = builder.getGraph().selectedNodes();
            while (c.ok()) {
                DiagramNode<?> modelNode = builder.getNodeObject(c.node());
                if (modelNode != null)
                    result.add(modelNode);
                c.next();
            }
            return result;
        });
    }

    @NotNull
    public List<NodeGroupDescriptor> getSelectedGroupNodes(@NotNull DiagramBuilder builder) {
        // Reads the graph directly on the calling thread, without the computeReadAction wrapper
        // the other queries use. Each entry comes from getGroupNodeObject instead of
        // getNodeObject.
        ArrayList<NodeGroupDescriptor> result = new ArrayList<>();
        NodeCursor c = builder.getGraph().selectedNodes();
        while (c.ok()) {
            NodeGroupDescriptor groupNode = builder.getGroupNodeObject(c.node());
            if (groupNode != null)
                result.add(groupNode);
            c.next();
        }
        return result;
    }

    @NotNull
    public List<DiagramNode<?>> getSelectedNodesExceptNotes(@NotNull DiagramBuilder builder) {
        return builder.getGraphBuilder().getActionExecutor().computeReadAction(() -> {
            ArrayList<DiagramNode<?>> result = new ArrayList<>();
            NodeCursor c = builder.getGraph().selectedNodes();
            while (c.ok()) {
                DiagramNode<?> modelNode = builder.getNodeObject(c.node());
                // With two classes and one note selected, the result holds the two classes,
                // because DiagramNoteNode instances are excluded.
                if (modelNode != null && !(modelNode instanceof DiagramNoteNode))
                    result.add(modelNode);
                c.next();
            }
            return result;
        });
    }

    @Nullable
    public DiagramNode<?> getSingleSelectedNode(@NotNull DiagramBuilder builder) {
        return builder.getGraphBuilder().getActionExecutor().suppressComputableReadLockAssertion(() -> {
            // GraphSelectionService picks the graph's single selected node, and the builder maps
            // it back to its model node.
            return builder.getNodeObject(GraphSelectionService.getInstance().getSingleSelectedNode(builder.getGraph()));
        });
    }

    @Nullable
    public DiagramEdge<?> getSingleSelectedEdge(@NotNull DiagramBuilder builder) {
        return builder.getGraphBuilder().getActionExecutor().suppressComputableReadLockAssertion(() -> {
            // Same pattern as getSingleSelectedNode, but for edges through getEdgeObject.
            return builder.getEdgeObject(GraphSelectionService.getInstance().getSingleSelectedEdge(builder.getGraph()));
        });
    }

    @NotNull
    public List<DiagramEdge<?>> getSelectedEdges(@NotNull DiagramBuilder builder) {
        return builder.getGraphBuilder().getActionExecutor().computeReadAction(() -> {
            ArrayList<DiagramEdge<?>> selectedEdges = new ArrayList<>();
            // Selected graph edges with no model edge from getEdgeObject are skipped.
            EdgeCursor c = builder.getGraph().selectedEdges();
            while (c.ok()) {
                DiagramEdge<?> edgeObject = builder.getEdgeObject(c.edge());
                if (edgeObject != null)
                    selectedEdges.add(edgeObject);
                c.next();
            }
            return selectedEdges;
        });
    }

    public void setPermanentHighlighting(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node, @Nullable Color color) {
        // The highlighting map is created lazily and kept in the builder's user data
        Map<DiagramNodeIdentity, Color> highlightingMap = Optional.ofNullable(builder.getUserData(PERMANENT_HIGHLIGHTING_MAP_KEY)).orElseGet(() -> {
            Map<DiagramNodeIdentity, Color> map = new HashMap<>();
            builder.putUserData(PERMANENT_HIGHLIGHTING_MAP_KEY, map);
            return map;
        });
        // The key is DiagramNodeIdentity.of(node), not the node object. Setting a color again for
        // the same identity replaces the old one, and a null color is stored as a value.
        highlightingMap.put(DiagramNodeIdentity.of(node), color);
    }

    @Nullable
    public Color getPermanentHighlighting(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node) {
        // Returns null in three cases: nothing was ever set on this builder, this identity has no
        // entry, or its color was set to null. Callers cannot tell these cases apart.
        return Optional.ofNullable(builder.getUserData(PERMANENT_HIGHLIGHTING_MAP_KEY)).map(it -> it.get(DiagramNodeIdentity.of(node))).orElse(null);
    }
}
