/*
 * Abstract, thread-safe data model behind a diagram. It holds the project, the provider and the
 * managers the provider creates, plus a map of notes attached to nodes. Subclasses supply the
 * nodes, edges, node names, element adding and the modification tracker. Most structural
 * operations here, such as removal, collapsing and grouping, default to no-ops. The builder is
 * read from user data, so it must be stored under GRAPH_BUILDER before any refresh or notification
 * path calls getBuilder. Refreshes either run refreshDataModel through the builder's graph action
 * executor, or are queued from a pooled thread once the IDE leaves dumb mode.
 */
package com.intellij.diagram;

import com.intellij.diagram.settings.DiagramConfiguration;
import com.intellij.diagram.util.DiagramUpdateService;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;
import com.intellij.openapi.graph.util.Futures;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.search.scope.packageSet.CustomScopesProviderEx;
import com.intellij.psi.search.scope.packageSet.NamedScope;
import com.intellij.psi.search.scope.packageSet.NamedScopeManager;
import com.intellij.psi.search.scope.packageSet.PackageSet;
import com.intellij.uml.utils.DiagramBundle;
import com.intellij.util.concurrency.ThreadingAssertions;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ThreadSafe
public abstract class DiagramDataModel<T> extends UserDataHolderBase implements ModificationTracker, Disposable, DiagramDataView<T> {
  private final @NotNull Project myProject;
  private final @NotNull DiagramProvider<T> myProvider;
  private final @NotNull DiagramVisibilityManager myVisibilityManager;
  private final @NotNull DiagramItemOrderingManager myItemOrderingManager;
  private final @Nullable DiagramScopeManager<T> myScopeManager;
  /**
   * Not final: it is either passed to the constructor or left null and built on first use by
   * getNodeContentManager.
   */
  private @Nullable DiagramNodeContentManager myNodeContentManager;
  private volatile @Nullable T myOriginalElement;
  /**
   * Keyed by the node a note is attached to. addNote and removeNote change this map and
   * myNoteEdges together under myNotesLock, so each registered note has exactly one edge.
   */
  @GuardedBy("myNotesLock")
  private final @NotNull Map<DiagramNode<?>, DiagramNoteNode> myNotes = new HashMap<>();
  @GuardedBy("myNotesLock")
  private final @NotNull Map<DiagramNoteNode, DiagramNoteEdge> myNoteEdges = new HashMap<>();
  private final @NotNull Object myNotesLock = new Object();
  private volatile boolean isShowDependencies = false;
  /**
   * Starts true and is only ever switched to false by setModelInitializationFinished; nothing here
   * sets it back.
   */
  private volatile boolean isInitState = true;
  /**
   * Built in the constructor by createModificationTracker. An override of that method runs before
   * subclass fields are initialized, so it must not read them.
   */
  protected final @NotNull SimpleModificationTracker myModificationTracker;

  public DiagramDataModel(final @NotNull Project project, final @NotNull DiagramProvider<T> provider) {
    this(project, provider, null);
  }

  public DiagramDataModel(final @NotNull Project project,
                          final @NotNull DiagramProvider<T> provider,
                          final @Nullable DiagramNodeContentManager nodeContentManager) {
    // Each manager comes from the provider; createScopeManager may return null, in which case
    // scope handling in setupScopeManager is skipped.
    this(project, provider, provider.createVisibilityManager(), provider.createItemOrderingManager(),
         provider.createScopeManager(project), nodeContentManager);
  }

  protected DiagramDataModel(final @NotNull Project project,
                          final @NotNull DiagramProvider<T> provider,
                          final @NotNull DiagramVisibilityManager visibilityManager,
                          final @NotNull DiagramItemOrderingManager itemOrderingManager,
                          final @Nullable DiagramScopeManager<T> scopeManager,
                          final @Nullable DiagramNodeContentManager nodeContentManager) {
    myProject = project;
    myProvider = provider;
    myVisibilityManager = visibilityManager;
    myItemOrderingManager = itemOrderingManager;
    myScopeManager = scopeManager;
    myModificationTracker = createModificationTracker();
    myNodeContentManager = nodeContentManager;
  }

  /**
   * The method declares its own type parameter T, separate from the class's T. Categories the
   * configuration marks as enabled by default are switched on; others are left as the manager
   * created them. AbstractDiagramNodeContentManager instances are also linked back to this model.
   */
  protected @NotNull <T> DiagramNodeContentManager initNodeContentManager(final @NotNull DiagramProvider<T> provider) {
    final DiagramNodeContentManager nodeContentManager = getOrCreateContentManager(provider);

    final DiagramConfiguration configuration = DiagramConfiguration.getInstance();
    for (DiagramCategory category : nodeContentManager.getContentCategories()) {
      if (configuration.isEnabledByDefault(provider, category.getName())) {
        nodeContentManager.setCategoryEnabled(category, true);
      }
    }
    if (nodeContentManager instanceof AbstractDiagramNodeContentManager) {
      ((AbstractDiagramNodeContentManager)nodeContentManager).setDataModel(this);
    }
    return nodeContentManager;
  }

  protected @NotNull <T> DiagramNodeContentManager getOrCreateContentManager(final @NotNull DiagramProvider<T> provider) {
    return provider.createNodeContentManager();
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  public @NotNull DiagramProvider<T> getProvider() {
    return myProvider;
  }

  public @NotNull DiagramVisibilityManager getVisibilityManager() {
    return myVisibilityManager;
  }

  public @NotNull DiagramItemOrderingManager getItemOrderingManager() {
    return myItemOrderingManager;
  }

  public @Nullable DiagramScopeManager<T> getScopeManager() {
    return myScopeManager;
  }

  public @NotNull DiagramNodeContentManager getNodeContentManager() {
    // The first call builds the manager from the provider and caches it; later calls return the
    // cached instance.
    if (myNodeContentManager == null) {
      myNodeContentManager = initNodeContentManager(myProvider);
    }
    return myNodeContentManager;
  }

  public @Nullable T getOriginalElement() {
    return myOriginalElement;
  }

  public void setOriginalElement(final @Nullable T originalElement) {
    this.myOriginalElement = originalElement;
  }

  public final boolean isModelInitializationFinished() {
    return !isInitState;
  }

  public final void setModelInitializationFinished() {
    isInitState = false;
  }

  public final void setShowDependencies(final boolean showDependencies) {
    isShowDependencies = showDependencies;
  }

  public final boolean isShowDependencies() {
    return isShowDependencies;
  }

  public boolean isDependencyDiagramSupported() {
    return false;
  }

  public boolean isPsiListener() {
    return false;
  }

  public @NotNull DiagramBuilder getBuilder() {
    // Logger.assertTrue reports the message when the builder was never stored, so the
    // GRAPH_BUILDER key must be set before this is called.
    final DiagramBuilder result = getUserData(DiagramDataKeys.GRAPH_BUILDER);
    Logger.getInstance(DiagramDataModel.class).assertTrue(result != null, "Forget to set GraphBuilder");
    return result;
  }

  public abstract @NotNull ModificationTracker getModificationTracker();

  protected @NotNull SimpleModificationTracker createModificationTracker() {
    return new SimpleModificationTracker();
  }

  @Override
  public long getModificationCount() {
    // Reads the tracker created in the constructor, which incModificationCount advances, not
    // necessarily the one returned by getModificationTracker.
    return myModificationTracker.getModificationCount();
  }

  protected void incModificationCount() {
    myModificationTracker.incModificationCount();
  }

  @Override
  public abstract @NotNull Collection<? extends DiagramNode<T>> getNodes();

  public abstract @NotNull String getNodeName(@NotNull DiagramNode<T> node);

  public @NotNull String getEdgeName(@NotNull DiagramEdge<T> e) {
    return e.getName();
  }

  public abstract @Nullable DiagramNode<T> addElement(@Nullable T element);

  public @NotNull List<DiagramNode<T>> addMultiNodeElement(@Nullable T element) {
    // A null result from addElement becomes an empty list and a node becomes a one-element list;
    // subclasses that map one element to several nodes override this.
    final DiagramNode<T> node = addElement(element);
    return node == null ? List.of() : List.of(node);
  }

  public @NotNull List<List<DiagramNode<T>>> addMultiNodeElements(@NotNull List<T> elements) {
    // Returns one list per input element, in input order, so result index i belongs to
    // elements.get(i).
    return ContainerUtil.map(elements, it -> addMultiNodeElement(it));
  }

  public void removeNode(@NotNull DiagramNode<T> node) {
  }

  /**
   * The cast is unchecked, so callers must pass only nodes created by this model.
   */
  public void removeNodes(@NotNull Collection<DiagramNode<?>> nodes) {
    for (DiagramNode<?> node : nodes) {
      //noinspection unchecked
      removeNode((DiagramNode<T>)node);
    }
  }
  
  public boolean hasElement(@Nullable T element) {
    return false;
  }

  public void collapseNode(@NotNull DiagramNode<T> node) {
  }
  
  public void expandNode(@NotNull DiagramNode<T> node) {
  }

  public @Nullable NodeGroupDescriptor getGroup(@NotNull DiagramNode<T> n) {
    return null;
  }

  public @Nullable NodeGroupDescriptor getGroup(@NotNull NodeGroupDescriptor n) {
    return null;
  }

  public void removeGroupNode(@NotNull NodeGroupDescriptor groupNode) {
  }

  public void removeGroupNodes(@NotNull Collection<NodeGroupDescriptor> groupNodes) {
    for (NodeGroupDescriptor groupNode : groupNodes) {
      removeGroupNode(groupNode);
    }
  }

  public final @NotNull Map<DiagramNode<?>, DiagramNoteNode> getNotes() {
    synchronized (myNotesLock) {
      // Copied under the lock so callers can iterate without holding it, and changes to the copy
      // do not reach the model.
      return new HashMap<>(myNotes);
    }
  }

  public final @NotNull Collection<DiagramNoteEdge> getNoteEdges() {
    synchronized (myNotesLock) {
      return new ArrayList<>(myNoteEdges.values());
    }
  }

  /**
   * If there is a Note, attached to the given node, replaces its text with the new one and returns {@code null};
   * otherwise a new Note node is created with the given text and is returned.
   */
  public final @Nullable DiagramNoteNode addNote(@NotNull DiagramNode<T> node, @Nullable @Nls String note) {
    // A null or empty text adds nothing and changes nothing, so addNote cannot clear the text of
    // an existing note.
    if (note == null || note.isEmpty()) {
      return null;
    }

    synchronized (myNotesLock) {
      // An existing note keeps its node and edge, and only its text changes. The null result tells
      // callers no new node needs to be added to the graph.
      if (myNotes.containsKey(node)) {
        final DiagramNoteNode noteNode = myNotes.get(node);
        noteNode.setNoteText(note);
        return null;
      }
      else {
        // The note node and an edge from the attached node to the note are registered together, so
        // getNoteEdges reports the new edge at once.
        final DiagramNoteNode noteNode = new DiagramNoteNode(node, note);
        myNotes.put(node, noteNode);
        myNoteEdges.put(noteNode, new DiagramNoteEdge(node, noteNode));
        return noteNode;
      }
    }
  }

  public final void removeNote(@NotNull final DiagramNoteNode note) {
    synchronized (myNotesLock) {
      // Notes not registered here are ignored. Removal uses the note's identifying element as the
      // key into myNotes, so that element must be the node given to addNote.
      if (myNotes.containsValue(note)) {
        myNotes.remove(note.getIdentifyingElement());
        myNoteEdges.remove(note);
      }
    }
  }

  @Override
  public abstract @NotNull Collection<? extends DiagramEdge<T>> getEdges();

  /**
   * @return a new edge between the two given nodes, or null if no edge can be created.
   * The default implementation creates none.
   */
  public @Nullable DiagramEdge<T> createEdge(@NotNull DiagramNode<T> from, @NotNull DiagramNode<T> to) {
    return null;
  }

  public void removeEdge(@NotNull DiagramEdge<T> edge) {
  }

  public void removeEdges(@NotNull Collection<DiagramEdge<?>> edges) {
    for (DiagramEdge<?> edge : edges) {
      //noinspection unchecked
      removeEdge((DiagramEdge<T>)edge);
    }
  }

  public @NotNull Collection<? extends NodeGroupDescriptor> getGroupNodes() {
    return Collections.emptySet();
  }

  /**
   * Get the source node of the specified Edge
   *
   * @return the source DiagramNode the edge is pointing from
   */
  public @NotNull DiagramNode<T> getSourceNode(final @NotNull DiagramEdge<T> e) {
    return e.getSource();
  }

  /**
   * Get the target node of the specified Edge
   *
   * @return the target DiagramNode the edge is pointing to
   */
  public @NotNull DiagramNode<T> getTargetNode(final @NotNull DiagramEdge<T> e) {
    return e.getTarget();
  }

  public void refreshDataModel() {
  }

  @RequiresBackgroundThread
  public @NotNull CompletableFuture<Void> refreshDataModelAsync(final @NotNull ProgressIndicator indicator) {
    // The future comes from the builder's graph action executor and completes when
    // refreshDataModel has run there.
    ThreadingAssertions.assertBackgroundThread();
    return getBuilder().getGraphBuilder().getActionExecutor().runGraphActionAsync(
      () -> refreshDataModel()
    );
  }

  /**
   * Refreshes presentation of nodes on the EDT by precaching each node's presentation.
   */
  public @NotNull CompletableFuture<Void> updateNodePresentations(@NotNull ProgressIndicator indicator) {
    // Runs on the EDT without blocking the caller; the returned future completes after every
    // current node has precached its presentation.
    return Futures.runInEdtAsync(() -> updatePresentations());
  }

  private void updatePresentations() {
    getNodes().forEach(it -> it.precachePresentation());
  }

  public void rebuild(final T element) {
    // The default only clears the model and ignores element; overrides are expected to add the new
    // content afterwards.
    removeAll();
  }

  public final void removeAll() {
    // Notes go first. Both loops iterate over copies because removeNote and removeNode change the
    // underlying collections. With the default no-op removeNode, the nodes stay.
    for (DiagramNoteNode noteNode : new ArrayList<>(getNotes().values())) {
      removeNote(noteNode);
    }
    for (DiagramNode<T> node : new ArrayList<>(getNodes())) {
      removeNode(node);
    }
  }

  public boolean hasFile(@Nullable PsiFile file) {
    if (file == null) return false;

    // True when any node's identifying element is a valid PsiElement inside file, including cases
    // where one of them lives in an injected fragment.
    return getNodes().stream().map(it->it.getIdentifyingElement())
             .anyMatch(it-> it instanceof PsiElement && ((PsiElement)it).isValid()
                            && containsRegardlessInjection(getProject(), file, (PsiElement)it));
  }

  private static boolean containsRegardlessInjection(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement element) {
    // Example: element inside a fragment injected into Foo.java, and file is Foo.java. host1 is
    // non-null and host2 is null, so the last line compares host1's file with file and returns
    // true.
    if (element.getContainingFile() == file) return true;
    PsiLanguageInjectionHost host1 = InjectedLanguageManager.getInstance(project).getInjectionHost(element);
    PsiLanguageInjectionHost host2 = InjectedLanguageManager.getInstance(project).getInjectionHost(file);
    // Neither side is injected and the direct containment check already failed.
    if (host1 == null && host2 == null) return false;
    // Both are injected: they match when their host elements sit in the same file.
    if (host1 != null && host2 != null) return host1.getContainingFile() == host2.getContainingFile();
    return host1 == null ? element.getContainingFile() == host2.getContainingFile() : host1.getContainingFile() == file;
  }

  /**
   * Prepares scope manager and scope diagram according to the element being added to the diagram
   *
   * @param element          an object that triggers adding a new element to diagram
   * @param showNotification - show or not show notification to a user if the scope has been
   *                         changed to all
   */
  public final void setupScopeManager(@Nullable Object element, boolean showNotification) {
    // Only PsiElements are checked, and only when the provider created a scope manager.
    final DiagramScopeManager<T> scopeManager = getScopeManager();
    if (scopeManager != null && element instanceof PsiElement) {
      final PsiFile psi = ((PsiElement)element).getContainingFile();
      NamedScope scope = scopeManager.getCurrentScope();
      if (scope != null) {
        PackageSet packageSet = scope.getValue();
        // If the element has no file, or its file lies outside the current scope's package set,
        // the scope is widened to All so the added element can appear in the diagram. A scope with
        // a null package set is left unchanged.
        if (packageSet != null && (psi == null || !packageSet.contains(psi, NamedScopeManager.getInstance(getProject())))) {
          scopeManager.setCurrentScope(CustomScopesProviderEx.getAllScope());
          if (showNotification) {
            // Posted to the EDT, so the user is told after the scope has changed.
            SwingUtilities.invokeLater(() -> DiagramAction.showNotification(DiagramBundle.message(
                    "notification.message.scope.has.been.changed.to.b.all.b"),
                    getBuilder()));
          }
        }
      }
    }
  }

  public static void refreshDataModelInSmartMode(final @Nullable DiagramBuilder builder) {
    // A null or already disposed builder is ignored.
    if (builder == null || Disposer.isDisposed(builder)) return;

    builder.getDataModel();
    final JComponent viewComponent = builder.getView().getJComponent();
    final Cursor oldCursor = viewComponent.getCursor();
    // The wait cursor stays on while the refresh is queued. The finally block restores the old
    // cursor on the EDT even if the request throws.
    viewComponent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        // runReadActionInSmartMode waits until indexing is done, so the builder may have been
        // disposed meanwhile; the check inside guards against that.
        DumbService.getInstance(builder.getProject()).runReadActionInSmartMode(() -> {
          if (Disposer.isDisposed(builder)) return;
          // The refresh keeps the current layout instead of laying the diagram out again.
          DiagramUpdateService.getInstance().requestDataModelRefreshPreservingLayout(builder).runAsync();
        });
      }
      finally {
        UIUtil.invokeLaterIfNeeded(() -> viewComponent.setCursor(oldCursor));
      }
    });
  }
}
