// An example diagram kind, written as a plug-in that defines one would write it: the files and folders under a
// folder as nodes (named by their path from the folder, a folder's ending with "/"), each folder linked to its
// entries, and a layouter putting each folder depth in its own row.
package com.intellij.diagram.example

import com.intellij.diagram.*
import com.intellij.diagram.util.DiagramUpdateService
import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.graph.base.Node
import com.intellij.openapi.graph.builder.GraphDataKeys
import com.intellij.openapi.graph.layout.Layouter
import com.intellij.openapi.graph.settings.GraphSettings
import com.intellij.openapi.graph.view.Graph2D
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * With no equals of its own, two PathNode objects for the same path count as different nodes in
 * the builder's maps.
 */
class PathNode(private val path: Path) : DiagramNode<Path> {
  override fun getIdentifyingElement(): Path = path
  override fun getTooltip(): String = path.toString()
}

/**
 * Links a folder's node to the node of one direct entry; RowsByDepth follows these edges to find
 * each node's folder.
 */
class ContainsEdge(private val folder: PathNode, private val entry: PathNode) : DiagramEdge<Path> {
  override fun getSource() = folder
  override fun getTarget() = entry
  override fun getRelationship() = DiagramRelationshipInfo.NO_RELATIONSHIP
  override fun getName() = "contains"
}

/** One row per folder depth, counted along the graph's edges; the entries of a row side by side. */
object RowsByDepth : Layouter {
  override fun canLayout(graph: Graph2D) = true
  override fun doLayout(graph: Graph2D) {
    // Maps each edge's target to its source, that is each entry to its folder; when several edges
    // enter one node, the last one wins.
    val folderOf = graph.edges().associate { it.target to it.source }
    // A node with no incoming edge has depth 0. For root/a/b.txt, b.txt gets depth(a)+1, which is
    // depth(root)+2, so 2.
    fun depth(node: Node): Int = folderOf[node]?.let { depth(it) + 1 } ?: 0
    // Within a row, nodes keep the graph's node order. The i-th node of row d goes to (150·i,
    // 100·d), so the third node of row 2 lands at (300, 200).
    graph.nodes().groupBy(::depth).forEach { (depth, row) ->
      row.forEachIndexed { i, node -> graph.setLocation(node, 150.0 * i, 100.0 * depth) }
    }
  }
}

/**
 * Shows no content categories inside nodes and always hands out RowsByDepth, whatever the graph
 * settings.
 */
class FolderProvider : DiagramProvider<Path>() {
  override fun getID() = "Folders"
  override fun createNodeContentManager() = object : AbstractDiagramNodeContentManager() {
    override fun getContentCategories() = emptyArray<DiagramCategory>()
  }
  override fun getExtras() = object : DiagramExtras<Path>() {
    override fun getCustomLayouter(settings: GraphSettings, project: Project?) = RowsByDepth
  }
}

class FolderModel(project: Project, private val root: Path) : DiagramDataModel<Path>(project, FolderProvider()) {
  private var nodes = listOf<PathNode>()
  private var edges = listOf<ContainsEdge>()
  override fun refreshDataModel() {
    // Files.walk yields the root and every path below it, and use closes the stream. Sorting puts
    // each folder before its contents, and associateWith keeps that order.
    val byPath = Files.walk(root).use { paths -> paths.sorted().toList() }.associateWith(::PathNode)
    nodes = byPath.values.toList()
    // An entry gets an edge only when its parent was walked too, so the root, whose parent lies
    // outside the walk, is the one node without an edge.
    edges = nodes.mapNotNull { entry -> byPath[entry.identifyingElement.parent]?.let { ContainsEdge(it, entry) } }
  }
  override fun getNodes() = nodes
  override fun getEdges() = edges
  /**
   * For root /home/x/proj, the path /home/x/proj/src gives proj/src/. The root itself gives proj/,
   * since resolving an empty relative path returns the folder name unchanged.
   */
  override fun getNodeName(node: DiagramNode<Path>): String = node.identifyingElement.let {
    root.fileName.resolve(root.relativize(it)).toString() + if (Files.isDirectory(it)) "/" else ""
  }
  override fun addElement(element: Path?): DiagramNode<Path>? = null
  override fun getModificationTracker() = myModificationTracker
  override fun dispose() {}
}

fun main(args: Array<String>) {
  // Normalizing turns "/home/x/proj/." into "/home/x/proj", so the root's file name is the
  // folder's own name rather than ".".
  val root = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  if (!Files.isDirectory(root)) { System.err.println("No such folder: $root"); exitProcess(1) }
  val project = Project(root.fileName.toString(), root)
  val model = FolderModel(project, root)
  val builder = DiagramBuilder(project, model)
  // Runs the refresh here so the graph holds every model node before getNode below looks them up.
  DiagramUpdateService.getInstance().requestDataModelRefreshPreservingLayout(builder).run()
  val context = SimpleDataContext.getSimpleContext(GraphDataKeys.GRAPH_BUILDER, builder)
  for (id in listOf("Diagram.CustomLayouter", "Diagram.CopyToClipboard.PlainText")) {
    val action = ActionManager.getInstance().getAction(id)!!
    action.actionPerformed(AnActionEvent.createEvent(action, context, null, ActionPlaces.UNKNOWN, ActionUiKind.NONE, null))
  }
  builder.actionExecutor.runGraphActionAsync {}.get() // the layout is done
  for (node in model.nodes)
    builder.graph.getNodeLayout(builder.getNode(node)!!).run { println("${model.getNodeName(node)} at ($x, $y)") }
  val clipboard = CopyPasteManager.getInstance()
  while (clipboard.getContents<String>(DataFlavor.stringFlavor) == null) Thread.sleep(10) // the copy is done
  print(clipboard.getContents<String>(DataFlavor.stringFlavor))
  exitProcess(0)
}
