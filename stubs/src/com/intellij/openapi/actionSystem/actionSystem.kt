// Stand-in for the host platform: action groups, toggles, data contexts and the action manager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import java.util.function.Supplier
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

object ActionPlaces {
  const val UNKNOWN = "unknown"
  const val MAIN_MENU = "MainMenu"
  const val STATUS_BAR_PLACE = "StatusBarPlace"
  const val POPUP = "popup"
}

abstract class ActionGroup : AnAction {
  constructor() : super()
  constructor(text: String?, popup: Boolean) : super(text) {
    isPopup = popup
  }
  constructor(text: Supplier<String>, popup: Boolean) : super(text) {
    isPopup = popup
  }

  var isPopup: Boolean = false

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup : ActionGroup {
  private val children = ArrayList<AnAction>()

  constructor() : super()
  constructor(vararg actions: AnAction) : super() {
    addAll(*actions)
  }
  constructor(text: String?, popup: Boolean) : super(text, popup)
  constructor(text: Supplier<String>, popup: Boolean) : super(text, popup)

  fun add(action: AnAction) {
    // This stub appends without checks, while the platform throws on adding a group to itself and
    // moves an action that is already present instead of adding it twice.
    children.add(action)
  }

  fun addAll(vararg actions: AnAction) {
    children.addAll(actions)
  }

  fun addAll(actions: Collection<AnAction>) {
    children.addAll(actions)
  }

  fun addSeparator() {
    children.add(Separator.getInstance())
  }

  fun removeAll() {
    children.clear()
  }

  val childrenCount: Int get() = children.size

  fun getChildActionsOrStubs(): Array<AnAction> = children.toTypedArray()

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(val text: String? = null) : AnAction(text), DumbAware {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val INSTANCE = Separator()
    @JvmStatic fun getInstance(): Separator = INSTANCE
    @JvmStatic fun create(): Separator = INSTANCE
    @JvmStatic fun create(text: String?): Separator = Separator(text)
  }
}

abstract class ToggleAction : AnAction {
  constructor() : super()
  constructor(text: String?) : super(text)
  constructor(text: String?, description: String?, icon: Icon?) : super(text, description, icon)
  constructor(text: Supplier<String>) : super(text)
  constructor(text: Supplier<String>, icon: Icon?) : super(text, icon)
  constructor(text: Supplier<String>, description: Supplier<String>, icon: Icon?) : super(text, description, icon)

  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) {
    // This stub only flips the state, while the platform's toggle also marks the new state on the
    // event's presentation.
    setSelected(e, !isSelected(e))
  }
}

class SimpleDataContext private constructor(private val data: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = if (data.containsKey(dataId)) data[dataId] else parent?.getData(dataId)

  class Builder internal constructor(private var parent: DataContext?) {
    private val data = HashMap<String, Any?>()
    // This stub stores null as well, which then hides the parent's value, while the platform's
    // builder skips null values.
    fun <T> add(key: DataKey<T>, value: T?): Builder = apply { data[key.name] = value }
    fun setParent(parent: DataContext?): Builder = apply { this.parent = parent }
    fun build(): DataContext = SimpleDataContext(data, parent)
  }

  companion object {
    @JvmStatic fun builder(): Builder = Builder(null)
    @JvmStatic fun getProjectContext(project: Project): DataContext = getSimpleContext(CommonDataKeys.PROJECT, project)
    @JvmStatic fun <T> getSimpleContext(key: DataKey<T>, value: T, parent: DataContext? = null): DataContext =
      SimpleDataContext(mapOf(key.name to value), parent)
  }
}

/** The descriptor's `<actions>`: `<action id class text description/>` and `<group id class text popup>`. */
class ActionManager {
  private val actions = LinkedHashMap<String, AnAction>()

  init {
    fun register(bean: PluginDescriptor.Bean) {
      val id = bean["id"] ?: return
      val action = PluginDescriptor.instantiate(bean["class"] ?: DefaultActionGroup::class.java.name, null) as AnAction
      bean["text"]?.let { action.templatePresentation.text = it }
      bean["description"]?.let { action.templatePresentation.description = it }
      if (action is ActionGroup && bean["popup"] != null) action.isPopup = bean["popup"] == "true"
      actions[id] = action
      // Only nested action and group tags count here; separator, reference and add-to-group tags,
      // which the platform reads, are skipped.
      bean.children.filter { it.tag == "action" || it.tag == "group" }.forEach {
        register(it)
        if (action is DefaultActionGroup) actions[it["id"]]?.let(action::add)
      }
    }
    PluginDescriptor.elements("actions").flatMap { it.children }.filter { it.tag == "action" || it.tag == "group" }.forEach(::register)
  }

  fun getAction(id: String): AnAction? = actions[id]

  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key

  val actionIds: List<String> get() = actions.keys.toList()

  /**
   * This stub ignores horizontal, unlike the platform.
   */
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(place, group)

  companion object {
    private val theInstance by lazy { ActionManager() }
    @JvmStatic fun getInstance(): ActionManager = theInstance
  }
}
