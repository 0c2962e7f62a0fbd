/*
 * Builds the fixture shared by the diagram tests. TModel serves TNode and TEdge lists rebuilt from
 * mutable name, link and element lists. TProvider supplies a two-category content manager, a plain
 * scope manager and an optional custom layouter. TDiagram wires a project, model and
 * DiagramBuilder together and places the nodes at known coordinates. Tests change names or links,
 * call refreshDataModel, then reload the builder; waitFor and flush let them wait for asynchronous
 * graph work.
 */
package com.intellij.diagram

import com.intellij.openapi.graph.builder.NodeGroupDescriptor
import com.intellij.openapi.graph.layout.Layouter
import com.intellij.openapi.graph.settings.GraphSettings
import com.intellij.openapi.graph.view.Graph2D
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** The test's own diagram: nodes A, B, C, edges A->B ("uses") and B->C, a note on A. */
data class TNode(val name: String, val element: Any = name) : DiagramNode<Any> {
  /**
   * Identity comes from element, which defaults to the name but can be a PSI element supplied
   * through TModel.elements.
   */
  override fun getIdentifyingElement(): Any = element
  override fun getTooltip(): String = name
}

/**
 * As a data class, two edges with equal endpoints, label and relationship are equal.
 */
data class TEdge(val from: TNode, val to: TNode, val label: String = "",
                 val rel: DiagramRelationshipInfo = DiagramRelationshipInfo.NO_RELATIONSHIP) : DiagramEdge<Any> {
  override fun getSource() = from
  override fun getTarget() = to
  override fun getRelationship() = rel
  override fun getName() = label
}

class TContentManager : AbstractDiagramNodeContentManager() {
  override fun getContentCategories() = arrayOf(FIELDS, METHODS)

  companion object {
    val FIELDS = DiagramCategory("Fields")
    val METHODS = DiagramCategory("Methods")
  }
}

class TProvider(private val layouter: Layouter? = null) : DiagramProvider<Any>() {
  private val extras = object : DiagramExtras<Any>() {
    // Returns the provider's layouter, or null when none was given, whatever the settings or
    // project.
    override fun getCustomLayouter(settings: GraphSettings, project: Project?) = layouter
  }
  override fun getID() = "Test"
  override fun createNodeContentManager() = TContentManager()
  override fun createScopeManager(project: Project) = DiagramScopeManager<Any>()
  override fun getExtras() = extras
}

class TModel(project: Project, provider: TProvider) : DiagramDataModel<Any>(project, provider) {
  val names = mutableListOf("A", "B", "C")
  val links = mutableListOf(Triple("A", "B", "uses"), Triple("B", "C", ""))
  val elements = HashMap<String, Any>()
  val groups = ArrayList<NodeGroupDescriptor>()
  val removed = ArrayList<String>()
  var refreshes = 0
  private var nodeList = listOf<TNode>()
  private var edgeList = listOf<TEdge>()

  /**
   * Builds the initial lists, then resets the counter so refreshes counts only the calls made
   * after construction.
   */
  init { refreshDataModel(); refreshes = 0 }

  /**
   * first throws if no node has the name, for example D before it is added and refreshed.
   */
  fun node(name: String) = nodeList.first { it.name == name }

  override fun refreshDataModel() {
    // A name without an entry in elements uses itself as its identifying element.
    nodeList = names.map { TNode(it, elements[it] ?: it) }
    // Endpoints are looked up in the new node list, so every link must name an existing node.
    edgeList = links.map { (from, to, label) -> TEdge(node(from), node(to), label) }
    refreshes++
  }
  override fun getNodes() = nodeList
  override fun getEdges() = edgeList
  override fun getGroupNodes() = groups
  override fun getNodeName(node: DiagramNode<Any>) = (node as TNode).name
  override fun addElement(element: Any?): DiagramNode<Any>? = null
  /**
   * Records the removal order for assertions and drops the node from the list.
   */
  override fun removeNode(node: DiagramNode<Any>) { removed += (node as TNode).name; nodeList = nodeList - node }
  override fun getModificationTracker(): ModificationTracker = myModificationTracker
  override fun dispose() {}
}

class TDiagram(provider: TProvider = TProvider()) {
  val project = Project("test", Files.createTempDirectory("diagram"))
  val model = TModel(project, provider)
  val builder = DiagramBuilder(project, model)
  /**
   * The !! fails if addNote returns null for A.
   */
  val note = model.addNote(model.node("A"), "note on A")!!

  init {
    // Loads the model into the graph so that graph nodes exist before they are placed.
    builder.queryUpdate().withDataReload().run()
    // Places A, B and C in a row at x = 0, 200 and 400, all at y = 10.
    listOf("A", "B", "C").forEachIndexed { i, name -> builder.graph.setLocation(graphNode(name), 200.0 * i, 10.0) }
  }

  fun graphNode(name: String) = builder.getNode(model.node(name))!!
  /**
   * Returns the node's layout position as (x, y); the !! fails if the node is not in the graph.
   */
  fun position(node: DiagramNode<*>) = builder.graph.getNodeLayout(builder.getNode(node)!!).let { it.x to it.y }
  fun position(name: String) = position(model.node(name))
  /**
   * Returns the first edge leaving the named node: edge("A") is A->B and edge("B") is B->C.
   */
  fun edge(from: String) = model.getEdges().first { it.from.name == from }
}

/** Moves every node to (-1, -1). */
object Collapse : Layouter {
  override fun canLayout(graph: Graph2D) = true
  override fun doLayout(graph: Graph2D) = graph.nodes().forEach { graph.setLocation(it, -1.0, -1.0) }
}

/** Waits for what was queued on the graph thread so far. */
fun DiagramBuilder.flush() { actionExecutor.runGraphActionAsync {}.get(5, TimeUnit.SECONDS) }

/**
 * Polls every 10 ms and fails with "Timed out" once 5 seconds pass without the condition holding.
 */
fun waitFor(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 5000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "Timed out" }
    Thread.sleep(10)
  }
}
