package com.intellij.database.actions

import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.project.DumbAware
import kotlin.reflect.KMutableProperty1

/**
 * A toggle of one flag of the database view options: reads and writes the flag of the options the
 * supplier finds for the event, then calls onChange. Without options it is off and does nothing.
 */
class DvOptionToggleAction private constructor(
  private val property: KMutableProperty1<DvMutableViewOptions, Boolean>,
  name: String,
  tooltip: String,
  private val supplier: (AnActionEvent) -> DvMutableViewOptions?,
  private val onChange: (AnActionEvent) -> Unit?,
  private val updater: ((AnActionEvent) -> Unit)?,
) : ToggleAction(name, tooltip, null), DumbAware {

  /**
   * Without options the toggle shows as off.
   */
  override fun isSelected(e: AnActionEvent): Boolean = supplier(e)?.let(property::get) ?: false

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    // Without options, neither the flag changes nor onChange runs.
    val options = supplier(e) ?: return
    property.set(options, state)
    // Called after the set, so onChange sees the new value.
    onChange(e)
  }

  override fun update(e: AnActionEvent) {
    // The updater runs after the default update and can override what it set.
    super.update(e)
    updater?.invoke(e)
  }

  companion object {
    /**
     * Without update, only the default update runs.
     */
    fun of(property: KMutableProperty1<DvMutableViewOptions, Boolean>,
           name: String,
           tooltip: String,
           supplier: (AnActionEvent) -> DvMutableViewOptions?,
           onChange: (AnActionEvent) -> Unit?,
           update: ((AnActionEvent) -> Unit)? = null): DvOptionToggleAction =
      DvOptionToggleAction(property, name, tooltip, supplier, onChange, update)
  }
}
