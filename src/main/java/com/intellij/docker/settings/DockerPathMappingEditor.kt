/*
 * Edits a list of path mappings in a two-column table. The items property loads the rows and reads
 * them back, and the panel holds a title, the table, and add and remove buttons. An edit replaces
 * the whole row with a modified copy of the mapping.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerPathMapping
import com.intellij.docker.i18n.DockerBundle
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.table.AbstractTableModel

/** A table of local paths and the paths they have in containers. */
class DockerPathMappingEditor {
  private val myModel = object : AbstractTableModel() {
    val rows = mutableListOf<DockerPathMapping>()

    override fun getRowCount(): Int = rows.size
    override fun getColumnCount(): Int = 2
    override fun getColumnName(column: Int): String = DockerBundle.message(if (column == 0) "PathMapping.local" else "PathMapping.virtual")
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = true
    override fun getValueAt(rowIndex: Int, columnIndex: Int): String =
      rows[rowIndex].let { if (columnIndex == 0) it.localPath else it.virtualPath }

    override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
      // Any value is stored through toString, so a null value becomes the text "null".
      rows[rowIndex] = rows[rowIndex].let {
        if (columnIndex == 0) it.copy(localPath = value.toString()) else it.copy(virtualPath = value.toString())
      }
      fireTableCellUpdated(rowIndex, columnIndex)
    }
  }
  private val myTable = JTable(myModel)

  /**
   * Reading returns a copy of the rows, so later table edits do not change a list already handed
   * out.
   */
  var items: List<DockerPathMapping>
    get() = myModel.rows.toList()
    set(value) {
      myModel.rows.clear()
      myModel.rows.addAll(value)
      myModel.fireTableDataChanged()
    }

  val panel: JComponent = panel {
    row(DockerBundle.message("PathMapping.title")) {}
    row { cell(JScrollPane(myTable)).align(Align.FILL) }
    row {
      button(DockerBundle.message("PathMapping.add")) {
        myModel.rows.add(DockerPathMapping("", ""))
        myModel.fireTableDataChanged()
      }
      button(DockerBundle.message("PathMapping.remove")) {
        // Indices are removed largest first, so earlier removals do not shift rows still to be
        // removed. For example, with rows 1 and 3 selected, row 3 is removed, then row 1.
        myTable.selectedRows.sortedDescending().forEach { myModel.rows.removeAt(it) }
        myModel.fireTableDataChanged()
      }
    }
  }
}
