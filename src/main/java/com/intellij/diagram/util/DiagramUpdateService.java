/*
 * Builds diagram update requests that keep node positions while the data and presentation models
 * are refreshed. The current layout is captured as a snapshot under a read action before anything
 * is queued. The snapshot travels inside a wrapper around the builder's own update query. The
 * wrapper forwards every configuration call to that query and adds its own steps around running
 * it: refresh data, run the query, restore the snapshot and lay out new nodes. The async path
 * chains these as background progress tasks, each starting after the previous future completes,
 * and finally replays the query on the model builder when that is a different builder.
 */
package com.intellij.diagram.util;

import com.intellij.concurrency.ThreadContext;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramBuilderFactory;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.state.DiagramLayoutSnapshot;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.util.Futures;
import com.intellij.openapi.graph.view.Graph2DView;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.ui.ClientProperty;
import com.intellij.uml.utils.DiagramBundle;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mostly deals with making sure the diagram updates are implemented in a consistent manner.
 * <p>
 * The layout snapshot is taken synchronously;
 * the actual data/presentation model reload can occur asynchronously.
 */
public class DiagramUpdateService {
  /**
   * The constructor is private, so this is the only instance; runAsync also reaches the
   * background-task helpers through it.
   */
  private static final @NotNull DiagramUpdateService INSTANCE = new DiagramUpdateService();

  public static @NotNull DiagramUpdateService getInstance() {
    return INSTANCE;
  }

  private DiagramUpdateService() {
  }

  /**
   * This entry point preserves node locations when diagram's data and presentation model are refreshed.
   * It creates a new snapshot of the current diagram layout.
   */
  public @NotNull DiagramBuilder.DiagramUpdateQueryParams requestDataModelRefreshPreservingLayout(
    @NotNull DiagramBuilder builder
  ) {
    // The snapshot must be taken now, before any reload changes the nodes, so it records the
    // positions currently on screen.
    DiagramLayoutSnapshot layoutSnapshot =
      builder.getGraphBuilder().getActionExecutor().computeReadAction(
        () -> DiagramLayoutSnapshot.Factory.getInstance().makeSnapshot(builder)
      );

    // Passing false selects a full data reload rather than a node-presentation-only update.
    return requestDataModelRefreshPreservingLayout(builder, layoutSnapshot, false);
  }

  /**
   * This entry point preserves node locations when diagram's data and presentation model are refreshed,
   * restoring the given layout snapshot.
   */
  public @NotNull DiagramBuilder.DiagramUpdateQueryParams requestDataModelRefreshPreservingLayout(
    @NotNull DiagramBuilder builder,
    @NotNull DiagramLayoutSnapshot layoutSnapshot,
    boolean nodePresentationUpdate
  ) {
    // A presentation update is requested in every branch below, so it is set once here.
    MyDiagramUpdateQueryParams params =
      new MyDiagramUpdateQueryParams(builder, builder.queryUpdate(), layoutSnapshot).withPresentationUpdate();

    // Deactivate reload and relayout for the journey view component
    if (isJourneyViewComponent(builder.getView())) {
      // Journey views get no relayout and no data reload, and node presentation updates are
      // explicitly off; the snapshot is still carried and restored when the query runs.
      return params.withNodePresentationsUpdate(false);
    }

    params = params.withRelayout();
    // For example, true gives relayout plus a node presentation update with no data reload, which
    // sends runAsync down its presentation branch; false gives relayout plus a data reload.
    return nodePresentationUpdate ?
           params.withNodePresentationsUpdate(true) :
           params.withDataReload();
  }

  private static boolean isJourneyViewComponent(@NotNull Graph2DView view) {
    // A view without a Swing component is never treated as a journey view.
    return view.getJComponent() != null &&
           ClientProperty.isTrue(view.getJComponent(), "Journey-View-Component-Key");
  }

  /**
   * Delegates the query to the builder's own query and additionally refreshes the data model,
   * restores the layout snapshot and propagates the update to the model builder if it differs.
   */
  private static final class MyDiagramUpdateQueryParams implements DiagramBuilder.DiagramUpdateQueryParams {
    private final @NotNull DiagramBuilder myBuilder;
    /**
     * The builder's own query from queryUpdate; every with* call mutates it and returns this
     * wrapper, so chained calls keep the extra steps.
     */
    private final @NotNull DiagramBuilder.DiagramUpdateQueryParams myDelegate;

    private final @NotNull DiagramLayoutSnapshot myLayoutSnapshot;

    private MyDiagramUpdateQueryParams(
      @NotNull DiagramBuilder builder,
      @NotNull DiagramBuilder.DiagramUpdateQueryParams delegate,
      @NotNull DiagramLayoutSnapshot layoutSnapshot
    ) {
      myBuilder = builder;
      myDelegate = delegate;
      myLayoutSnapshot = layoutSnapshot;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withDataReload() {
      myDelegate.withDataReload();
      return this;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withRelayout() {
      myDelegate.withRelayout();
      return this;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withRelayout(@NotNull Layouter layouter) {
      myDelegate.withRelayout(layouter);
      return this;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withPresentationUpdate() {
      myDelegate.withPresentationUpdate();
      return this;
    }

    @Override
    public @NotNull DiagramBuilder.DiagramUpdateQueryParams withNodePresentationsUpdate(boolean updateNodePresentations) {
      myDelegate.withNodePresentationsUpdate(updateNodePresentations);
      return this;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withAllNodeSizeUpdate() {
      myDelegate.withAllNodeSizeUpdate();
      return this;
    }

    @Override
    public @NotNull MyDiagramUpdateQueryParams withNodeSizeUpdate(DiagramNode<?> @NotNull ... nodesForSizeUpdate) {
      myDelegate.withNodeSizeUpdate(nodesForSizeUpdate);
      return this;
    }

    @Override
    public void run() {
      // The data refresh happens synchronously before the delegate runs so it works on the new
      // data, and the snapshot is restored afterwards. Unlike runAsync, this path does not
      // propagate to the model builder.
      myBuilder.getDataModel().refreshDataModel();
      myDelegate.run();
      myLayoutSnapshot.restoreLayoutingNewNodesAsync(myBuilder);
    }

    @Override
    public @NotNull CompletableFuture<Void> runAsync() {
      // With node presentation updates requested, the data model is not refreshed and the snapshot
      // is not restored. Each step is wrapped with the caller's captured thread context because it
      // runs on the default async executor. whenComplete only logs failures: the returned future
      // still completes exceptionally.
      if (doUpdateNodePresentations()) {
        return getInstance().updateNodePresentations(myBuilder)
                            .thenComposeAsync(ThreadContext.captureThreadContext((__) -> myDelegate.runAsync()))
                            .thenComposeAsync(ThreadContext.captureThreadContext((__) -> updateModelBuilderIfNeededAsync(myBuilder, this)))
                            .whenComplete(Futures.logIfFailed(DiagramUpdateService.class));
      }

      // Default chain: background data refresh, then the delegate, then the snapshot restore, then
      // propagation to the model builder.
      return getInstance().refreshDataModelUnderProgressAsync(myBuilder)
        .thenComposeAsync(ThreadContext.captureThreadContext((__) -> myDelegate.runAsync()))
        .thenComposeAsync(ThreadContext.captureThreadContext((__) -> myLayoutSnapshot.restoreLayoutingNewNodesAsync(myBuilder)))
        .thenComposeAsync(ThreadContext.captureThreadContext((__) -> updateModelBuilderIfNeededAsync(myBuilder, this)))
        .whenComplete(Futures.logIfFailed(DiagramUpdateService.class));
    }

    @Override
    public @NotNull DiagramBuilder.DiagramUpdateQueryParams endQuery() {
      // Returns the delegate's result, not this wrapper.
      return myDelegate.endQuery();
    }

    @Override
    public boolean doReloadData() {
      return myDelegate.doReloadData();
    }

    @Override
    public boolean doPresentationUpdate() {
      return myDelegate.doPresentationUpdate();
    }

    @Override
    public boolean doUpdateNodePresentations() {
      return myDelegate.doUpdateNodePresentations();
    }

    @Override
    public @NotNull Collection<DiagramNode<?>> getNodesForSizeUpdate() {
      return myDelegate.getNodesForSizeUpdate();
    }

    @Override
    public @Nullable Layouter getLayouter() {
      return myDelegate.getLayouter();
    }
  }

  /**
   * Refreshes the diagram's data model in a background task with progress.
   */
  public @NotNull CompletableFuture<Void> refreshDataModelUnderProgressAsync(@NotNull DiagramBuilder builder) {
    // The progress indicator of the background task is handed to the data model so the refresh
    // reports its progress there.
    return Futures.runAsyncProgressInBackground(
      builder.getProject(),
      DiagramBundle.message("diagram.build.progress.building.data.model"),
      true,
      PerformInBackgroundOption.ALWAYS_BACKGROUND,
      indicator -> {
        builder.getDataModel().refreshDataModelAsync(indicator);
      }
    );
  }

  /**
   * Same background pattern as the data refresh, but it only updates node presentations; used by
   * the presentation branch of runAsync.
   */
  public @NotNull CompletableFuture<Void> updateNodePresentations(@NotNull DiagramBuilder builder) {
    return Futures.runAsyncProgressInBackground(
      builder.getProject(),
      DiagramBundle.message("progress.title.updating.node.presentations"),
      true,
      PerformInBackgroundOption.ALWAYS_BACKGROUND,
      indicator -> {
        builder.getDataModel().updateNodePresentations(indicator);
      }
    );
  }

  private static @NotNull CompletableFuture<Void> updateModelBuilderIfNeededAsync(
    @NotNull DiagramBuilder builder,
    @NotNull DiagramBuilder.DiagramUpdateQueryParams params
  ) {
    // Builders are compared by identity. The wrapper itself is passed as params so the model
    // builder's query is configured with the same flags. When the model builder is this builder,
    // there is nothing to propagate, and an already completed future keeps the chain going.
    DiagramBuilder modelBuilder = DiagramBuilderFactory.getInstance().getModelBuilder(builder);
    if (modelBuilder != builder) {
      return modelBuilder.queryUpdate(params).runAsync();
    }
    return CompletableFuture.completedFuture(null);
  }
}
