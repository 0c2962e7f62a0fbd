/*
 * Captures the x/y positions of a diagram's nodes and group nodes, and the full geometry of its
 * edges, so they can be written back later. The Factory builds a snapshot in one read action by
 * calling each kind's makeSnapshot, which copies coordinates into immutable value objects handed
 * to the superclass. Restoring goes through the inherited restoreAsync, and only after it
 * completes does any layout run. The full restore then animates a layout that fits the content
 * first. The partial variant instead collects, on the graph executor, the elements that have no
 * record, marks them and runs a partial layouter over them alone.
 */
package com.intellij.diagram.state;

import com.intellij.concurrency.ThreadContext;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;
import com.intellij.openapi.graph.GraphManager;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;
import com.intellij.openapi.graph.services.GraphLayoutService;
import com.intellij.openapi.util.Pair;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a <b>snapshot</b> of the <b>layout</b> of all the current {@link DiagramNode}s, {@link DiagramEdge}s and group nodes in the diagram.<br>
 * </br>
 * Snapshots of the elements' layout are taken using the {@link Factory#makeSnapshot(DiagramBuilder)} method.
 * Once captured, a {@code DiagramLayoutSnapshot} can be restored with the {@link #restoreAsync(DiagramBuilder)} method.
 */
@Immutable
public final class DiagramLayoutSnapshot
    extends DiagramGraphElementsParamsSnapshot<DiagramLayoutSnapshot.NodeLayoutSnapshot,
    DiagramLayoutSnapshot.EdgeLayoutSnapshot,
    DiagramLayoutSnapshot.GroupNodeLayoutSnapshot> {
  /**
   * Private, so instances come only from Factory.makeSnapshot; the three per-kind snapshots go to
   * the superclass unchanged.
   */
  private DiagramLayoutSnapshot(
      @NotNull DiagramNodesParamSnapshot<NodeLayoutSnapshot> nodesLayoutsSnapshot,
      @NotNull DiagramEdgesParamSnapshot<EdgeLayoutSnapshot> edgesLayoutsSnapshot,
      @NotNull DiagramGroupNodesParamSnapshot<GroupNodeLayoutSnapshot> groupNodesLayoutsSnapshot
  ) {
    super(nodesLayoutsSnapshot, edgesLayoutsSnapshot, groupNodesLayoutsSnapshot);
  }

  /**
   * Restores the diagram to this {@link DiagramLayoutSnapshot}, then runs an animated layout query that fits the content beforehand.
   */
  @Override
  @NotNull
  public CompletableFuture<Void> restoreAsync(@NotNull DiagramBuilder builder) {
    // The layout query is composed onto the inherited restore, so it starts only after that future
    // completes. captureThreadContext carries the caller's thread context into a stage that runs
    // on the default async executor. The animation lasts 450 ms and fits the content before
    // animating.
    return super.restoreAsync(builder)
        .thenComposeAsync(ThreadContext.captureThreadContext(__ -> GraphLayoutService.getInstance()
            .queryLayout(builder.getGraphBuilder())
            .animated()
            .withAnimationDuration(450)
            .withFitContent(GraphLayoutService.GraphLayoutQueryParams.FitContentOption.BEFORE)
            .runAsync()));
  }

  /**
   * The returned future completes when the partial layout's runAsync future does, and fails if the
   * restore, the collection or the layout step fails.
   */
  @NotNull
  public CompletableFuture<Void> restoreLayoutingNewNodesAsync(@NotNull DiagramBuilder builder) {
    // Lays out, on the graph thread, only the new elements the restore step collected; the others
    // keep their restored positions.
    return doRestoreLayoutingNewNodesTo(builder)
        .thenComposeAsync(newlyAddedElements -> queryPartialLayout(builder, newlyAddedElements.first, newlyAddedElements.second).runAsync(),
                          builder.getGraphBuilder().getActionExecutor().getGraphExecutor());
  }

  /**
   * Restores the diagram to this {@link DiagramLayoutSnapshot}, then collects on the graph executor
   * the graph nodes (including group nodes) and edges that have no record in this snapshot.
   */
  @NotNull
  private CompletableFuture<Pair<List<Node>, List<Edge>>> doRestoreLayoutingNewNodesTo(@NotNull DiagramBuilder builder) {
    // Runs only after the restore, so each element currently in the data model is checked against
    // this snapshot. One with a record was just moved back; one without appeared after the
    // snapshot was taken.
    return restoreAsync(builder).thenApplyAsync(__ -> {
      // Stays a lazy stream until the concat below consumes it. Elements for which the builder
      // returns no graph node are dropped.
      final var newlyAddedNodes = builder.getDataModel().getNodes()
          .stream()
          .filter(it -> !this.containsRecordFor(it))
          .map(builder::getNode)
          .filter(Objects::nonNull);
      // Collected straight to a list because it becomes the edge half of the result pair
      // unchanged.
      final var newlyAddedEdges = builder.getDataModel().getEdges()
          .stream()
          .filter(it -> !this.containsRecordFor(it))
          .map(builder::getEdge)
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      final var newlyAddedGroupNodes = builder.getDataModel().getGroupNodes()
          .stream()
          .filter(it -> !this.containsRecordFor(it))
          .map(builder::getGroupNode)
          .filter(Objects::nonNull);
      // Group nodes join the plain nodes in one list because the partial layout takes a single
      // node list. Example: two new nodes and one new group node give a first list of three.
      return Pair.create(
          Stream.concat(newlyAddedNodes, newlyAddedGroupNodes).collect(Collectors.toList()),
          newlyAddedEdges
      );
    }, builder.getGraphBuilder().getActionExecutor().getGraphExecutor());
  }

  /**
   * Only builds the query parameters; the caller runs them.
   */
  @NotNull
  private static GraphLayoutService.GraphLayoutQueryParams queryPartialLayout(
      @NotNull DiagramBuilder builder,
      @NotNull List<Node> nodesToLayout,
      @NotNull List<Edge> edgesToLayout
  ) {
    // Fails unless called on the graph thread, which is why the caller composes this step onto the
    // graph executor.
    builder.getGraphBuilder().getActionExecutor().assertGraphThread();
    final var layoutService = GraphLayoutService.getInstance();
    // Wraps whichever layouter the presentation settings currently select, passing false as the
    // second argument.
    final var partialLayouter = layoutService.getPartialLayouter(
        builder.getPresentationModel().getSettings().getCurrentLayouter(),
        false
    );
    // The marks are set before the query is returned, so they are already on the graph when the
    // partial layouter runs.
    layoutService.markElementsForPartialLayout(builder.getGraph(), nodesToLayout, edgesToLayout);
    // NEVER leaves the viewport as it is, unlike the full restore, which fits the content before
    // animating.
    return layoutService.queryLayout(builder.getGraphBuilder())
        .withLayouter(partialLayouter)
        .animated()
        .withAnimationDuration(450)
        .withFitContent(GraphLayoutService.GraphLayoutQueryParams.FitContentOption.NEVER);
  }

  /**
   * Singleton factory that binds each element kind to its private makeSnapshot method reference;
   * the superclass keeps them as myNodeSnapshotFactory, myEdgeSnapshotFactory and
   * myGroupNodeSnapshotFactory.
   */
  public static final class Factory
      extends DiagramGraphElementsParamsSnapshot.Factory<
      DiagramLayoutSnapshot,
      NodeLayoutSnapshot,
      EdgeLayoutSnapshot,
      GroupNodeLayoutSnapshot> {
    @NotNull
    private static final DiagramLayoutSnapshot.Factory INSTANCE = new Factory(
        NodeLayoutSnapshot::makeSnapshot,
        EdgeLayoutSnapshot::makeSnapshot,
        GroupNodeLayoutSnapshot::makeSnapshot
    );

    private Factory(
        @NotNull DiagramNodesParamSnapshot.NodeParamSnapshotFactory<NodeLayoutSnapshot> nodeParamSnapshotFactory,
        @NotNull DiagramEdgesParamSnapshot.EdgeParamSnapshotFactory<EdgeLayoutSnapshot> edgeParamSnapshotFactory,
        @NotNull DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshotFactory<GroupNodeLayoutSnapshot> groupNodeParamSnapshotFactory
    ) {
      super(nodeParamSnapshotFactory, edgeParamSnapshotFactory, groupNodeParamSnapshotFactory);
    }

    @NotNull
    public static Factory getInstance() {
      return INSTANCE;
    }

    @Override
    @NotNull
    public DiagramLayoutSnapshot makeSnapshot(@NotNull DiagramBuilder builder) {
      // All three kinds are captured inside one read action, so they describe the same graph
      // state. The assertReadAccess calls in the per-kind makeSnapshot methods hold because they
      // run within it.
      return builder.getActionExecutor().suppressComputableReadLockAssertion(() ->
          builder.getActionExecutor().computeReadAction(() -> {
            return new DiagramLayoutSnapshot(
                myNodeSnapshotFactory.makeSnapshot(builder),
                myEdgeSnapshotFactory.makeSnapshot(builder),
                myGroupNodeSnapshotFactory.makeSnapshot(builder)
            );
          })
      );
    }
  }

  /**
   * Keeps only the node's x and y from its graph layout, not its size.
   */
  @Immutable
  public static final class NodeLayoutSnapshot implements DiagramNodesParamSnapshot.NodeParamSnapshot {
    private final double myX;
    private final double myY;

    private NodeLayoutSnapshot(double x, double y) {
      myX = x;
      myY = y;
    }

    @NotNull
    private static NodeLayoutSnapshot makeSnapshot(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node) {
      builder.getGraphBuilder().getActionExecutor().assertReadAccess();
      // Maps the diagram node to its graph node and reads that node's current layout.
      final var nodeLayout = builder.getGraph().getNodeLayout(builder.getNode(node));
      return new NodeLayoutSnapshot(nodeLayout.getX(), nodeLayout.getY());
    }

    @Override
    public void restoreTo(@NotNull DiagramBuilder builder, @NotNull DiagramNode<?> node) {
      // Moves the graph node for the given diagram node back to the saved x and y.
      builder.getGraph().setLocation(builder.getNode(node), myX, myY);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      NodeLayoutSnapshot snapshot = (NodeLayoutSnapshot)o;
      // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0. This matches the
      // boxed Double hash codes that hashCode uses, so the equals and hashCode contract holds.
      return Double.compare(snapshot.myX, myX) == 0 && Double.compare(snapshot.myY, myY) == 0;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myX, myY);
    }

    @Override
    public String toString() {
      return "NodeLayoutSnapshot{" +
          "myX=" + myX +
          ", myY=" + myY +
          '}';
    }
  }

  /**
   * Saves an edge's source point, target point and the ordered bend points between them.
   */
  @Immutable
  public static final class EdgeLayoutSnapshot implements DiagramEdgesParamSnapshot.EdgeParamSnapshot {
    @NotNull private final Point2D.Double mySourcePoint;
    @NotNull private final Point2D.Double myTargetPoint;
    /**
     * Bend points in path order; empty for an edge with no bends.
     */
    @NotNull private final List<Point2D.Double> myPathPoints;

    private EdgeLayoutSnapshot(
        @NotNull Point2D.Double sourcePoint,
        @NotNull Point2D.Double targetPoint,
        @NotNull List<Point2D.Double> pathPoints
    ) {
      mySourcePoint = sourcePoint;
      myTargetPoint = targetPoint;
      myPathPoints = pathPoints;
    }

    @NotNull
    private static EdgeLayoutSnapshot makeSnapshot(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge) {
      builder.getGraphBuilder().getActionExecutor().assertReadAccess();
      final var edgeLayout = builder.getGraph().getEdgeLayout(builder.getEdge(edge));
      final var sourcePoint = edgeLayout.getSourcePoint();
      final var targetPoint = edgeLayout.getTargetPoint();
      // Each point is copied into a new Point2D.Double, so later edits to the live layout cannot
      // change this snapshot.
      final var pathPoints = new ArrayList<Point2D.Double>();
      for (int i = 0; i < edgeLayout.pointCount(); i++) {
        final var p = edgeLayout.getPoint(i);
        pathPoints.add(new Point2D.Double(p.getX(), p.getY()));
      }
      return new EdgeLayoutSnapshot(
          new Point2D.Double(sourcePoint.getX(), sourcePoint.getY()),
          new Point2D.Double(targetPoint.getX(), targetPoint.getY()),
          pathPoints
      );
    }

    @Override
    public void restoreTo(@NotNull DiagramBuilder builder, @NotNull DiagramEdge<?> edge) {
      final var edgeLayout = builder.getGraph().getEdgeLayout(builder.getEdge(edge));
      // Clearing first stops the saved bends from being appended to the current ones. Example: an
      // edge now with 3 bends, restored from a snapshot with 2, would end with 5 without this
      // step.
      edgeLayout.clearPoints();
      edgeLayout.setSourcePoint(GraphManager.getGraphManager().createYPoint(mySourcePoint.x, mySourcePoint.y));
      edgeLayout.setTargetPoint(GraphManager.getGraphManager().createYPoint(myTargetPoint.x, myTargetPoint.y));
      // Adds the bends in their saved order, which reproduces the same path.
      for (final var point : myPathPoints) {
        edgeLayout.addPoint(point.x, point.y);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      EdgeLayoutSnapshot snapshot = (EdgeLayoutSnapshot)o;
      // Point2D equality compares coordinates, and List.equals is order-sensitive, so the same
      // bends in a different order are not equal.
      return mySourcePoint.equals(snapshot.mySourcePoint) &&
          myTargetPoint.equals(snapshot.myTargetPoint) &&
          myPathPoints.equals(snapshot.myPathPoints);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mySourcePoint, myTargetPoint, myPathPoints);
    }

    @Override
    public String toString() {
      return "EdgeLayoutSnapshot{" +
          "mySourcePoint=" + mySourcePoint +
          ", myTargetPoint=" + myTargetPoint +
          ", myPathPoints=" + myPathPoints +
          '}';
    }

  }

  /**
   * Same x/y capture as NodeLayoutSnapshot, but the diagram element is resolved through the
   * builder's group-node lookup.
   */
  @Immutable
  public static final class GroupNodeLayoutSnapshot implements DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshot {
    private final double myX;
    private final double myY;

    private GroupNodeLayoutSnapshot(double x, double y) {
      myX = x;
      myY = y;
    }

    private static GroupNodeLayoutSnapshot makeSnapshot(@NotNull DiagramBuilder builder, @NotNull NodeGroupDescriptor node) {
      builder.getGraphBuilder().getActionExecutor().assertReadAccess();
      // A group node descriptor maps to its graph node through getGroupNode, and that node's
      // layout supplies the position.
      final var nodeLayout = builder.getGraph().getNodeLayout(builder.getGroupNode(node));
      return new GroupNodeLayoutSnapshot(nodeLayout.getX(), nodeLayout.getY());
    }

    @Override
    public void restoreTo(@NotNull DiagramBuilder builder, @NotNull NodeGroupDescriptor node) {
      // Moves the group's graph node back to the saved x and y.
      builder.getGraph().setLocation(builder.getGroupNode(node), myX, myY);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      GroupNodeLayoutSnapshot snapshot = (GroupNodeLayoutSnapshot)o;
      // Uses the same Double.compare equality as NodeLayoutSnapshot, so NaN equals NaN and the
      // result stays consistent with hashCode.
      return Double.compare(snapshot.myX, myX) == 0 && Double.compare(snapshot.myY, myY) == 0;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myX, myY);
    }

    @Override
    public String toString() {
      return "GroupNodeLayoutSnapshot{" +
          "myX=" + myX +
          ", myY=" + myY +
          '}';
    }

  }
}
