// Stand-in for the host platform: the Kotlin UI DSL, laid out with GridBagLayout on a DialogPanel.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.ui.UIUtil
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

interface Align {
  companion object {
    /**
     * Both are horizontal only in this stub; the platform's FILL and CENTER align a cell both
     * horizontally and vertically.
     */
    @JvmField val FILL: Align = AlignX.FILL
    @JvmField val CENTER: Align = AlignX.CENTER
  }
}

sealed class AlignX : Align {
  object LEFT : AlignX()
  object CENTER : AlignX()
  object RIGHT : AlignX()
  object FILL : AlignX()
}

sealed class AlignY : Align {
  object TOP : AlignY()
  object CENTER : AlignY()
  object BOTTOM : AlignY()
  object FILL : AlignY()
}

enum class RightGap { SMALL, COLUMNS }
enum class BottomGap { NONE, SMALL, MEDIUM }
enum class TopGap { NONE, SMALL, MEDIUM }

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}

/** Rows laid out top to bottom. */
open class Panel(val dialogPanel: DialogPanel, val container: JPanel) {
  private var nextRow = 0

  internal fun addRowComponent(component: JComponent) {
    container.add(component, GridBagConstraints().apply {
      gridx = 0; gridy = nextRow++; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; anchor = GridBagConstraints.NORTHWEST
    })
  }

  fun row(label: String = "", init: Row.() -> Unit): Row = row(if (label.isEmpty()) null else JLabel(label), init)

  fun row(label: JLabel?, init: Row.() -> Unit): Row {
    val row = Row(this)
    addRowComponent(row.component)
    label?.let { row.cell(it) }
    row.init()
    return row
  }

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = Panel(dialogPanel, JPanel(GridBagLayout()))
    addRowComponent(nested.container)
    nested.init()
    return nested
  }

  /**
   * The title here is a plain label row above a nested panel, where the platform draws a titled
   * separator.
   */
  fun group(title: String, init: Panel.() -> Unit): Panel {
    row(JLabel(title)) {}
    return panel(init)
  }

  fun separator(): Row = row { cell(JSeparator()).align(AlignX.FILL) }

  fun twoColumnsRow(column1: (Row.() -> Unit)?, column2: (Row.() -> Unit)? = null): Row =
    row { column1?.invoke(this); column2?.invoke(this) }

  fun visible(isVisible: Boolean): Panel = apply { container.isVisible = isVisible }
  fun enabled(isEnabled: Boolean): Panel = apply { UIUtil.setEnabled(container, isEnabled, true) }
  fun visibleIf(predicate: ComponentPredicate): Panel = apply {
    container.isVisible = predicate()
    predicate.addListener { container.isVisible = it }
  }
}

/** One line of cells, left to right. */
class Row(val parent: Panel) {
  /**
   * Each row lays out its own grid, so cells of different rows do not line up in columns as they
   * do in the platform's panels.
   */
  val component = JPanel(GridBagLayout())
  private var nextColumn = 0
  internal val dialogPanel: DialogPanel get() = parent.dialogPanel

  fun <T : JComponent> cell(component: T): Cell<T> {
    val cell = Cell(this, component, nextColumn++)
    this.component.add(component, cell.constraints)
    return cell
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))
  fun text(text: String): Cell<JEditorPane> = cell(JEditorPane("text/html", text).apply { isEditable = false; isOpaque = false })
  /**
   * A plain HTML cell here, without the smaller grey text the platform gives row comments.
   */
  fun comment(text: String): Cell<JEditorPane> = text(text)
  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))
  fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))
  fun textField(): Cell<JBTextField> = cell(JBTextField())
  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })
  fun link(text: String, action: (ActionEvent) -> Unit): Cell<com.intellij.ui.components.ActionLink> =
    cell(com.intellij.ui.components.ActionLink(text, action))


  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }
  fun enabled(isEnabled: Boolean): Row = apply { UIUtil.setEnabled(component, isEnabled, true) }
  fun visibleIf(predicate: ComponentPredicate): Row = apply {
    component.isVisible = predicate()
    predicate.addListener { component.isVisible = it }
  }
  fun visibleIf(property: com.intellij.openapi.observable.properties.ObservableProperty<Boolean>): Row = apply {
    component.isVisible = property.get()
    property.afterChange { component.isVisible = it }
  }
  fun enabledIf(predicate: ComponentPredicate): Row = apply {
    UIUtil.setEnabled(component, predicate(), true)
    predicate.addListener { UIUtil.setEnabled(component, it, true) }
  }
  /**
   * SMALL and MEDIUM both give 8 pixels here, unlike the platform's distinct sizes, and each call
   * replaces the row's border, so topGap after bottomGap drops the bottom gap.
   */
  fun bottomGap(gap: BottomGap): Row = apply { component.border = javax.swing.BorderFactory.createEmptyBorder(0, 0, if (gap == BottomGap.NONE) 0 else 8, 0) }
  fun topGap(gap: TopGap): Row = apply { component.border = javax.swing.BorderFactory.createEmptyBorder(if (gap == TopGap.NONE) 0 else 8, 0, 0, 0) }
}

class Cell<out T : JComponent>(val row: Row, val component: T, column: Int) {
  internal val constraints = GridBagConstraints().apply {
    gridx = column; gridy = 0; anchor = GridBagConstraints.WEST; insets = Insets(2, 2, 2, 6)
  }
  private val dialogPanel: DialogPanel get() = row.dialogPanel

  private fun relayout() = (component.parent?.layout as? GridBagLayout)?.setConstraints(component, constraints)

  /**
   * Only FILL and AlignX.RIGHT take effect here; the other alignments, which the platform honours,
   * are ignored.
   */
  fun align(align: Align): Cell<T> = apply {
    if (align == AlignX.FILL || align == AlignY.FILL) {
      constraints.fill = if (align == AlignY.FILL) GridBagConstraints.BOTH else GridBagConstraints.HORIZONTAL
      constraints.weightx = 1.0
    }
    if (align == AlignX.RIGHT) constraints.anchor = GridBagConstraints.EAST
    relayout()
  }

  fun resizableColumn(): Cell<T> = apply {
    constraints.weightx = 1.0
    relayout()
  }

  fun gap(rightGap: RightGap): Cell<T> = apply {
    constraints.insets = Insets(2, 2, 2, if (rightGap == RightGap.SMALL) 4 else 16)
    relayout()
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }
  fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(java.awt.Font.BOLD) }
  fun customize(customGaps: com.intellij.ui.dsl.gridLayout.UnscaledGaps): Cell<T> = apply {
    constraints.insets = Insets(customGaps.top, customGaps.left, customGaps.bottom, customGaps.right)
    relayout()
  }
  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }
  fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }
  fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply {
    component.isVisible = predicate()
    predicate.addListener { component.isVisible = it }
  }
  fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply {
    component.isEnabled = predicate()
    predicate.addListener { component.isEnabled = it }
  }
  /**
   * The comment becomes the tooltip here, whereas the platform shows a cell comment as text below
   * the component.
   */
  fun comment(text: String?): Cell<T> = apply { if (text != null) component.toolTipText = text }

  fun <V> bind(get: () -> V, set: (V) -> Unit, componentGet: () -> V, componentSet: (V) -> Unit): Cell<T> = apply {
    dialogPanel.resetCallbacks += { componentSet(get()) }
    dialogPanel.applyCallbacks += { set(componentGet()) }
    dialogPanel.isModifiedCallbacks += { componentGet() != get() }
    componentSet(get())
  }

  fun validationOnApply(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
    dialogPanel.validationsOnApply.getOrPut(component) { ArrayList() } += { ValidationInfoBuilder(component).validation(component) }
  }

  fun validationOnInput(validation: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T> = apply {
    dialogPanel.validationsOnInput.getOrPut(component) { ArrayList() } += { ValidationInfoBuilder(component).validation(component) }
    val textComponent = when (val c: JComponent = component) {
      is JTextComponent -> c
      is TextFieldWithBrowseButton -> c.textField
      else -> null
    }
    textComponent?.document?.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = dialogPanel.validateInput(component)
      override fun removeUpdate(e: DocumentEvent) = dialogPanel.validateInput(component)
      override fun changedUpdate(e: DocumentEvent) = dialogPanel.validateInput(component)
    })
  }
}

fun Row.textFieldWithBrowseButton(fileChooserDescriptor: FileChooserDescriptor, project: Project? = null): Cell<TextFieldWithBrowseButton> =
  cell(TextFieldWithBrowseButton().apply { addBrowseFolderListener(project, fileChooserDescriptor) })

fun <T : JTextComponent> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> =
  bind(property::get, property::set, { component.text }, { component.text = it })

@JvmName("bindTextWithBrowseButton")
fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(property: KMutableProperty0<String>): Cell<T> =
  bind(property::get, property::set, { component.text }, { component.setText(it) })

fun <T : javax.swing.AbstractButton> Cell<T>.bindSelected(property: KMutableProperty0<Boolean>): Cell<T> =
  bind(property::get, property::set, { component.isSelected }, { component.isSelected = it })
