// Stand-in for the host platform: dialog panels with their bindings and validations, dialogs and yes/no questions.
package com.intellij.openapi.ui

import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.StatusText
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A panel built by the UI DSL: it applies, resets and compares its bound properties and validates its fields. */
class DialogPanel : JPanel(GridBagLayout()) {
  val applyCallbacks = ArrayList<() -> Unit>()
  val resetCallbacks = ArrayList<() -> Unit>()
  val isModifiedCallbacks = ArrayList<() -> Boolean>()
  val validationsOnApply = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()
  val validationsOnInput = LinkedHashMap<JComponent, MutableList<() -> ValidationInfo?>>()

  /** The latest input validation result per component, as the host would show it beside the field. */
  val inputErrors = LinkedHashMap<JComponent, ValidationInfo>()

  fun apply() = applyCallbacks.forEach { it() }
  fun reset() = resetCallbacks.forEach { it() }
  fun isModified(): Boolean = isModifiedCallbacks.any { it() }
  fun withBorder(border: javax.swing.border.Border): DialogPanel = apply { this.border = border }

  fun validateAll(): List<ValidationInfo> = validationsOnApply.values.flatten().mapNotNull { it() }

  fun validateInput(component: JComponent) {
    val info = validationsOnInput[component].orEmpty().firstNotNullOfOrNull { it() }
    if (info == null) inputErrors.remove(component) else inputErrors[component] = info
    component.toolTipText = info?.message
  }
}

val TextFieldWithBrowseButton.emptyText: StatusText get() = (textField as JBTextField).emptyText

open class ComboBox<E> : javax.swing.JComboBox<E>()

/** A component with a label beside it. */
class LabeledComponent<C : JComponent> private constructor(val component: C, val label: javax.swing.JLabel) : JPanel(java.awt.BorderLayout()) {
  fun setLabelLocation(location: String) {
    remove(label)
    add(label, location)
  }

  companion object {
    @JvmStatic
    fun <C : JComponent> create(component: C, text: String): LabeledComponent<C> =
      LabeledComponent(component, javax.swing.JLabel(text)).apply {
        add(component, java.awt.BorderLayout.CENTER)
        add(label, java.awt.BorderLayout.NORTH)
      }
  }
}

/** How a chosen path goes into a text component. */
interface TextComponentAccessor<T> {
  fun getText(component: T): String
  fun setText(component: T, text: String)

  companion object {
    @JvmField val TEXT_FIELD_WHOLE_TEXT: TextComponentAccessor<javax.swing.JTextField> = object : TextComponentAccessor<javax.swing.JTextField> {
      override fun getText(component: javax.swing.JTextField): String = component.text
      override fun setText(component: javax.swing.JTextField, text: String) { component.text = text }
    }
  }
}

object UiUtils {
  /** Shows [text] in the field while it is empty. */
  @JvmStatic fun setEmptyState(field: TextFieldWithBrowseButton, text: String) { field.emptyText.setText(text) }
}

/** A dialog around a panel; its disposable is disposed when it closes. */
class DialogWrapper(val project: com.intellij.openapi.project.Project?, private val title: String, val centerPanel: JComponent,
                    private val modality: IdeModalityType, private val actions: List<javax.swing.Action>) {
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  val disposable: com.intellij.openapi.Disposable = com.intellij.openapi.util.Disposer.newDisposable("DialogWrapper")
  private var window: javax.swing.JDialog? = null

  fun show() {
    openDialogs.add(this)
    if (java.awt.GraphicsEnvironment.isHeadless()) return
    window = javax.swing.JDialog(null as java.awt.Frame?, title, modality != IdeModalityType.MODELESS).apply {
      contentPane.add(centerPanel)
      if (actions.isNotEmpty()) contentPane.add(JPanel().apply { actions.forEach { add(javax.swing.JButton(it)) } }, java.awt.BorderLayout.SOUTH)
      defaultCloseOperation = javax.swing.WindowConstants.DISPOSE_ON_CLOSE
      addWindowListener(object : java.awt.event.WindowAdapter() {
        override fun windowClosed(e: java.awt.event.WindowEvent) = close()
      })
      pack()
      setLocationRelativeTo(null)
      isVisible = true
    }
  }

  fun close() {
    openDialogs.remove(this)
    window?.dispose()
    com.intellij.openapi.util.Disposer.dispose(disposable)
  }

  companion object {
    /** The dialogs shown and not closed yet. */
    @JvmStatic val openDialogs = java.util.concurrent.CopyOnWriteArrayList<DialogWrapper>()
  }
}

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  /**
   * The project is ignored and the question gets no parent window, unlike the platform's builder,
   * which uses the project to choose the dialog's parent.
   */
  fun ask(project: com.intellij.openapi.project.Project?): Boolean =
    answer ?: (javax.swing.JOptionPane.showConfirmDialog(null, message, title, javax.swing.JOptionPane.YES_NO_OPTION) == javax.swing.JOptionPane.YES_OPTION)

  companion object {
    /** The user's answer when given in advance (tests, scripted starts); otherwise the user is asked. */
    @Volatile @JvmStatic var answer: Boolean? = null

    @JvmStatic fun yesNo(title: String, message: String): MessageDialogBuilder = MessageDialogBuilder(title, message)
  }
}
