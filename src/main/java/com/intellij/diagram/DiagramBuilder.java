/*
 * Mirrors a diagram data model in a Graph2D. Paired maps link each diagram node, note, group and
 * edge to its graph element and back. Updates are built with queryUpdate and then run. run reloads
 * the model into the graph, then repaints the view, then relayouts, in that order. runAsync hands
 * the same run to the builder's action executor. dispose empties the maps but leaves the graph
 * itself untouched.
 */
package com.intellij.diagram;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.GraphActionExecutor;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.GraphPresentationModel;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.view.Graph2D;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a data model as a graph: one graph node per diagram node, note and group node, one graph edge per
 * diagram edge and note edge, looked up both ways.
 */
public class DiagramBuilder extends UserDataHolderBase implements GraphBuilder<DiagramNode<?>, DiagramEdge<?>>, Disposable {
  private final @NotNull Project myProject;
  private final @NotNull DiagramDataModel<?> myDataModel;
  private final @NotNull Graph2D myGraph = new Graph2D();
  private final @NotNull Graph2DView myView = new Graph2DView(myGraph);
  private final @NotNull GraphPresentationModel myPresentationModel = new GraphPresentationModel();
  private final @NotNull GraphActionExecutor myActionExecutor = new GraphActionExecutor();
  /**
   * Forward maps keep insertion order, so getNodeObjects and getEdgeObjects list elements in the
   * order they joined the graph. Each forward map has a reverse HashMap kept in step by sync.
   */
  private final @NotNull Map<DiagramNode<?>, Node> myNodes = new LinkedHashMap<>();
  private final @NotNull Map<Node, DiagramNode<?>> myNodeObjects = new HashMap<>();
  private final @NotNull Map<DiagramEdge<?>, Edge> myEdges = new LinkedHashMap<>();
  private final @NotNull Map<Edge, DiagramEdge<?>> myEdgeObjects = new HashMap<>();
  private final @NotNull Map<NodeGroupDescriptor, Node> myGroupNodes = new LinkedHashMap<>();
  private final @NotNull Map<Node, NodeGroupDescriptor> myGroupNodeObjects = new HashMap<>();

  /**
   * The first builder made for a data model becomes the model's own builder.
   */
  public DiagramBuilder(@NotNull Project project, @NotNull DiagramDataModel<?> dataModel) {
    myProject = project;
    myDataModel = dataModel;
    // Only the first builder registers itself. A later builder for the same model, such as a
    // preview, leaves the registration alone.
    if (dataModel.getUserData(DiagramDataKeys.GRAPH_BUILDER) == null) {
      dataModel.putUserData(DiagramDataKeys.GRAPH_BUILDER, this);
    }
  }

  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull DiagramDataModel<?> getDataModel() {
    return myDataModel;
  }

  public @NotNull DiagramProvider<?> getProvider() {
    return myDataModel.getProvider();
  }

  /**
   * The builder is its own GraphBuilder.
   */
  public @NotNull GraphBuilder<DiagramNode<?>, DiagramEdge<?>> getGraphBuilder() {
    return this;
  }

  @Override
  public @NotNull Graph2D getGraph() {
    return myGraph;
  }

  @Override
  public @NotNull Graph2DView getView() {
    return myView;
  }

  @Override
  public @NotNull GraphPresentationModel getGraphPresentationModel() {
    return myPresentationModel;
  }

  public @NotNull GraphPresentationModel getPresentationModel() {
    return myPresentationModel;
  }

  @Override
  public @NotNull GraphActionExecutor getActionExecutor() {
    return myActionExecutor;
  }

  public @Nullable Node getNode(@NotNull DiagramNode<?> node) {
    return myNodes.get(node);
  }

  public @Nullable Edge getEdge(@NotNull DiagramEdge<?> edge) {
    return myEdges.get(edge);
  }

  public @Nullable Node getGroupNode(@NotNull NodeGroupDescriptor group) {
    return myGroupNodes.get(group);
  }

  /**
   * A null or unknown graph node gives null, since HashMap accepts a null key.
   */
  public @Nullable DiagramNode<?> getNodeObject(@Nullable Node node) {
    return myNodeObjects.get(node);
  }

  public @Nullable DiagramEdge<?> getEdgeObject(@Nullable Edge edge) {
    return myEdgeObjects.get(edge);
  }

  public @Nullable NodeGroupDescriptor getGroupNodeObject(@Nullable Node node) {
    return myGroupNodeObjects.get(node);
  }

  /**
   * The diagram nodes and notes in the graph.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public @NotNull Collection<DiagramNode<Object>> getNodeObjects() {
    // Returns a fresh list, so callers may change it; the raw cast only widens the element type.
    return new ArrayList(myNodes.keySet());
  }

  /**
   * The diagram edges and note edges in the graph.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public @NotNull Collection<DiagramEdge<Object>> getEdgeObjects() {
    return new ArrayList(myEdges.keySet());
  }

  public @NotNull DiagramUpdateQueryParams queryUpdate() {
    return new UpdateQuery();
  }

  /**
   * A query carrying the same flags as the given one.
   */
  public @NotNull DiagramUpdateQueryParams queryUpdate(@NotNull DiagramUpdateQueryParams params) {
    // Copies the flags, the layouter and the current size-update nodes. Nodes added to the source
    // query later do not reach the copy.
    final UpdateQuery query = new UpdateQuery();
    query.myReloadData = params.doReloadData();
    query.myPresentationUpdate = params.doPresentationUpdate();
    query.myUpdateNodePresentations = params.doUpdateNodePresentations();
    query.myLayouter = params.getLayouter();
    query.myNodesForSizeUpdate.addAll(params.getNodesForSizeUpdate());
    return query;
  }

  @Override
  public void dispose() {
    // Clears only the lookup maps; the nodes and edges stay in the graph.
    myNodes.clear();
    myNodeObjects.clear();
    myEdges.clear();
    myEdgeObjects.clear();
    myGroupNodes.clear();
    myGroupNodeObjects.clear();
  }

  /**
   * Brings the graph in line with the data model: elements gone from the model leave the graph, new ones
   * join it.
   */
  private void reloadGraph() {
    // The set drops duplicates and keeps model order, with notes after the ordinary nodes.
    final Set<DiagramNode<?>> nodes = new LinkedHashSet<>(myDataModel.getNodes());
    for (DiagramNoteNode<?> note : myDataModel.getNotes().values()) nodes.add(note);
    final Set<DiagramEdge<?>> edges = new LinkedHashSet<>(myDataModel.getEdges());
    for (DiagramNoteEdge<?> edge : myDataModel.getNoteEdges()) edges.add(edge);
    // Drops edges with an endpoint outside the node set, so createEdge below never gets a missing
    // node.
    edges.removeIf(edge -> !nodes.contains(edge.getSource()) || !nodes.contains(edge.getTarget()));
    // Stale edges leave first, then stale nodes, then groups. New edges are made last because both
    // their endpoints must already be in myNodes. For example, if node B and edge A→B leave the
    // model, A→B is removed before B.
    sync(myEdges, myEdgeObjects, edges, null);
    sync(myNodes, myNodeObjects, nodes, __ -> myGraph.createNode());
    sync(myGroupNodes, myGroupNodeObjects, new LinkedHashSet<NodeGroupDescriptor>(myDataModel.getGroupNodes()), __ -> myGraph.createNode());
    sync(myEdges, myEdgeObjects, edges, edge -> myGraph.createEdge(myNodes.get(edge.getSource()), myNodes.get(edge.getTarget())));
  }

  /**
   * Drops the graph elements of objects no longer present and, given a factory, makes graph elements for
   * new objects.
   */
  private <K, V> void sync(@NotNull Map<K, V> elements, @NotNull Map<V, K> objects, @NotNull Set<? extends K> present,
                           @Nullable Function<K, V> factory) {
    // Iterates over a copy of the keys, since removing from the live key set while iterating would
    // throw.
    for (K object : new ArrayList<>(elements.keySet())) {
      if (!present.contains(object)) {
        final V element = elements.remove(object);
        objects.remove(element);
        // The element's type decides how it leaves the graph; a value that is neither a Node nor
        // an Edge only leaves the maps.
        if (element instanceof Node) myGraph.removeNode((Node)element);
        if (element instanceof Edge) myGraph.removeEdge((Edge)element);
      }
    }
    // Without a factory the pass only removes elements.
    if (factory == null) return;
    // Objects are matched by equals and hashCode. A matched object keeps its existing element, and
    // only unmatched ones get new elements, in the set's order.
    for (K object : present) {
      if (!elements.containsKey(object)) {
        final V element = factory.apply(object);
        elements.put(object, element);
        objects.put(element, object);
      }
    }
  }

  /**
   * Collects what an update does, then runs it: reloading the data model into the graph, updating node
   * presentations, relayouting.
   */
  public interface DiagramUpdateQueryParams {
    @NotNull DiagramUpdateQueryParams withDataReload();

    /**
     * Relayouts with the layouter currently chosen in the settings.
     */
    @NotNull DiagramUpdateQueryParams withRelayout();

    @NotNull DiagramUpdateQueryParams withRelayout(@NotNull Layouter layouter);

    @NotNull DiagramUpdateQueryParams withPresentationUpdate();

    @NotNull DiagramUpdateQueryParams withNodePresentationsUpdate(boolean updateNodePresentations);

    @NotNull DiagramUpdateQueryParams withAllNodeSizeUpdate();

    @NotNull DiagramUpdateQueryParams withNodeSizeUpdate(DiagramNode<?> @NotNull ... nodesForSizeUpdate);

    void run();

    @NotNull CompletableFuture<Void> runAsync();

    @NotNull DiagramUpdateQueryParams endQuery();

    boolean doReloadData();

    boolean doPresentationUpdate();

    boolean doUpdateNodePresentations();

    @NotNull Collection<DiagramNode<?>> getNodesForSizeUpdate();

    /**
     * @return the layouter to relayout with, or null when the update does not relayout
     */
    @Nullable Layouter getLayouter();
  }

  /**
   * Each with* call sets one setting on this query and returns the same query, so calls chain
   * until run or runAsync.
   */
  private final class UpdateQuery implements DiagramUpdateQueryParams {
    private boolean myReloadData;
    private boolean myPresentationUpdate;
    private boolean myUpdateNodePresentations;
    private @Nullable Layouter myLayouter;
    private final @NotNull List<DiagramNode<?>> myNodesForSizeUpdate = new ArrayList<>();

    @Override
    public @NotNull DiagramUpdateQueryParams withDataReload() {
      myReloadData = true;
      return this;
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withRelayout() {
      // Reads the layouter chosen in the settings now, not when the query runs.
      return withRelayout(myPresentationModel.getSettings().getCurrentLayouter());
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withRelayout(@NotNull Layouter layouter) {
      myLayouter = layouter;
      return this;
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withPresentationUpdate() {
      myPresentationUpdate = true;
      return this;
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withNodePresentationsUpdate(boolean updateNodePresentations) {
      // Passing false clears an earlier request.
      myUpdateNodePresentations = updateNodePresentations;
      return this;
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withAllNodeSizeUpdate() {
      // Takes the nodes known at this moment; nodes that a reload in the same query adds are not
      // included.
      myNodesForSizeUpdate.addAll(myNodes.keySet());
      return this;
    }

    @Override
    public @NotNull DiagramUpdateQueryParams withNodeSizeUpdate(DiagramNode<?> @NotNull ... nodesForSizeUpdate) {
      // Duplicates are kept as given.
      myNodesForSizeUpdate.addAll(Arrays.asList(nodesForSizeUpdate));
      return this;
    }

    @Override
    public void run() {
      // The reload comes first so the repaint and the layout see the updated graph. A layouter
      // that cannot lay out the graph is skipped silently.
      if (myReloadData) reloadGraph();
      if (myPresentationUpdate) myView.getJComponent().repaint();
      if (myLayouter != null && myLayouter.canLayout(myGraph)) myLayouter.doLayout(myGraph);
    }

    @Override
    public @NotNull CompletableFuture<Void> runAsync() {
      // The future completes when the executor has finished running this query.
      return myActionExecutor.runGraphActionAsync(this::run);
    }

    @Override
    public @NotNull DiagramUpdateQueryParams endQuery() {
      return this;
    }

    @Override
    public boolean doReloadData() {
      return myReloadData;
    }

    @Override
    public boolean doPresentationUpdate() {
      return myPresentationUpdate;
    }

    @Override
    public boolean doUpdateNodePresentations() {
      return myUpdateNodePresentations;
    }

    @Override
    public @NotNull Collection<DiagramNode<?>> getNodesForSizeUpdate() {
      // Returns the live list, so later with*SizeUpdate calls show through it.
      return myNodesForSizeUpdate;
    }

    @Override
    public @Nullable Layouter getLayouter() {
      return myLayouter;
    }
  }
}
