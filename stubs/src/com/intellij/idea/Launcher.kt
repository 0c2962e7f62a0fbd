// Stand-in for the host platform: the host's start. It reads the plug-in descriptor, opens the project folder
// named on the command line and shows one plain frame with the registered actions, settings pages, run
// configuration types, tool windows and status bar widgets.
package com.intellij.idea

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.actionSystem.actionMenuItem
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.WindowManager
import com.intellij.platform.dap.DapLaunchArgumentsProvider
import com.intellij.platform.dap.DebugAdapterId
import com.intellij.platform.dap.DebugAdapterSupportProvider
import com.intellij.platform.dap.connection.DebugAdapterHandle
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridLayout
import java.nio.file.Path
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

fun main(args: Array<String>) {
  val folder = Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize()
  val project = Project(folder.fileName?.toString() ?: folder.toString(), folder)
  SwingUtilities.invokeLater { ProjectFrame(project).isVisible = true }
}

class ProjectFrame(private val project: Project) : JFrame(project.name + " - " + project.basePath), IdeFrame {
  override val component: JComponent get() = rootPane

  init {
    WindowManager.getInstance().setFrame(project, this)
    defaultCloseOperation = WindowConstants.EXIT_ON_CLOSE
    jMenuBar = JMenuBar().apply {
      add(actionsMenu())
      add(settingsMenu())
      add(runMenu())
    }
    contentPane.add(JLabel("Project folder: " + project.basePath), BorderLayout.CENTER)
    contentPane.add(toolWindows(), BorderLayout.EAST)
    contentPane.add(statusBar(), BorderLayout.SOUTH)
    setSize(800, 500)
  }

  private fun event(action: AnAction): AnActionEvent =
    AnActionEvent.createEvent(SimpleDataContext.getProjectContext(project), action.templatePresentation.clone(),
                              ActionPlaces.MAIN_MENU, ActionUiKind.MAIN_MENU, null)

  private fun actionsMenu(): JMenu {
    val manager = ActionManager.getInstance()
    val nested = manager.actionIds.mapNotNull(manager::getAction).filterIsInstance<ActionGroup>()
      .flatMap { it.getChildren(null).toList() }.toSet()
    val menu = JMenu("Actions")
    // Every action not held by a group goes into this one menu; the host places actions into its
    // menus and toolbars by their add-to-group declarations.
    manager.actionIds.mapNotNull(manager::getAction).filter { it !in nested }.forEach { menu.add(actionMenuItem(it, ::event)) }
    return menu
  }

  /** `<projectConfigurable>`/`<applicationConfigurable>` with an `instance` or a `provider`. */
  private fun settingsMenu(): JMenu {
    val menu = JMenu("Settings")
    for (tag in listOf("projectConfigurable", "applicationConfigurable")) {
      for (bean in PluginDescriptor.extensions("com.intellij.$tag")) {
        menu.add(JMenuItem(bean["displayName"] ?: bean["id"] ?: bean.implementationClass).apply {
          addActionListener {
            val configurable = bean["provider"]?.let { (PluginDescriptor.instantiate(it, project) as ConfigurableProvider).takeIf { p -> p.canCreateConfigurable() }?.createConfigurable() }
                               ?: bean["instance"]?.let { PluginDescriptor.instantiate(it, project) as Configurable }
            if (configurable == null) JOptionPane.showMessageDialog(this@ProjectFrame, "The page is not available") else showSettings(configurable)
          }
        })
      }
    }
    return menu
  }

  private fun showSettings(configurable: Configurable) {
    val component = configurable.createComponent() ?: return
    configurable.reset()
    // Each settings page opens alone in a message dialog; the host shows the pages together in one
    // Settings dialog with a tree of them.
    while (JOptionPane.showConfirmDialog(this, wide(component), configurable.displayName, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      try {
        if (configurable.isModified) configurable.apply()
        break
      }
      catch (e: ConfigurationException) {
        JOptionPane.showMessageDialog(this, e.message, e.title, JOptionPane.ERROR_MESSAGE)
      }
    }
    configurable.disposeUIResources()
  }

  private fun wide(component: JComponent): JComponent =
    component.apply { preferredSize = java.awt.Dimension(maxOf(preferredSize.width, 600), preferredSize.height) }

  private fun runMenu(): JMenu {
    val menu = JMenu("Run")
    for (type in ConfigurationTypeUtil.registeredTypes) {
      // Only the first factory of each type is offered; the host lists every factory of a type
      // that has several.
      menu.add(JMenuItem(type.displayName).apply { addActionListener { editConfiguration(type.configurationFactories.first().createTemplateConfiguration(project)) } })
    }
    return menu
  }

  private fun editConfiguration(configuration: RunConfiguration) {
    @Suppress("UNCHECKED_CAST")
    val editor = configuration.configurationEditor as SettingsEditor<RunConfiguration>
    editor.resetFrom(configuration)
    while (JOptionPane.showConfirmDialog(this, wide(editor.component), configuration.name, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      try {
        editor.applyTo(configuration)
        configuration.checkConfiguration()
        // This only prints what would run; the host starts the configuration with the chosen
        // executor.
        println(whatWouldLaunch(configuration))
        DapLaunchArgumentsProvider.findLaunchArguments(project, "Debug", configuration)?.let {
          println("Debug over DAP: $it")
          println("Debug adapter: ${launchDebugAdapter(configuration, it.adapterId)}")
        }
        break
      }
      catch (e: ConfigurationException) {
        JOptionPane.showMessageDialog(this, e.message, e.title, JOptionPane.ERROR_MESSAGE)
      }
      catch (e: Exception) {
        JOptionPane.showMessageDialog(this, e.message, "Cannot Debug", JOptionPane.ERROR_MESSAGE)
      }
    }
  }

  /** As the host does on Debug: the adapter support provider registered for [adapterId] launches its adapter. */
  private fun launchDebugAdapter(configuration: RunConfiguration, adapterId: DebugAdapterId): DebugAdapterHandle {
    val descriptor = DebugAdapterSupportProvider.EP_NAME.extensionList.first { it.adapterId == adapterId }.createDebugAdapterDescriptor(project)
    return runBlocking { descriptor.launchDebugAdapter(ExecutionEnvironment(Executor { "Debug" }, configuration, project), null, project.name) }
  }

  private fun whatWouldLaunch(configuration: RunConfiguration): String =
    "Would launch ${configuration.type.displayName} configuration '${configuration.name}'"

  /** `<toolWindow>`: each registered tool window under its title, its content created through its factory. */
  private fun toolWindows(): JComponent {
    val panel = JPanel(GridLayout(0, 1))
    val manager = ToolWindowManager.getInstance(project)
    for (id in manager.toolWindowIds) {
      // All tool windows are shown at once, in one column; the host shows each in a side bar,
      // opened by its stripe button.
      panel.add(manager.getToolWindow(id)!!.contentManager.component.apply { border = BorderFactory.createTitledBorder(id) })
    }
    return panel
  }

  /** `<statusBarWidgetFactory implementation/>`: the widget's component, created as the host does. */
  private fun statusBar(): JComponent {
    val bar = JPanel(FlowLayout(FlowLayout.RIGHT))
    for (bean in PluginDescriptor.extensions("com.intellij.statusBarWidgetFactory")) {
      val factory = PluginDescriptor.instance(bean)
      // The factory's isAvailable is not asked, unlike the host, which checks it before creating
      // the widget.
      val create = factory.javaClass.methods.firstOrNull { it.name == "createWidget" && it.parameterCount == 1 } ?: continue
      val widget = create.invoke(factory, project)
      val component = widget.javaClass.methods.firstOrNull { it.name == "getComponent" && it.parameterCount == 0 }?.invoke(widget)
      if (component is JComponent) bar.add(component)
    }
    return bar
  }
}
