/*
 * Builds and runs the settings form for a Docker connection. Each configurator extension gets a
 * radio button with its own editor, and may also supply an executable editor; the form also holds
 * path mappings and a live connection status. createComponent lays out the form and calls
 * configurePlaceHolders, which starts an EDT coroutine that creates every configurator's editors
 * concurrently and places them in extension order. Once all of them finish, it enables connection
 * checks and calls reset. After that, activity in either placeholder re-runs
 * updateConnectionComponentsAvailability, which tests a temporary configuration. isModified, apply
 * and reset use the selected configurator's editor together with myCurrentExecutablesEditor, and
 * dispose cancels the coroutine scope that all of this runs in.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.connection.DockerConnectionConfigurator.Beta
import com.intellij.docker.connection.DockerConnectionConfigurator.ConfiguratorContext
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedEditor
import com.intellij.docker.connection.DockerConnectionConfigurator.ContributedExecutableEditor
import com.intellij.docker.connection.DockerConnectionConfigurator.DockerContributedExecutableEditor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.ComplementaryCardPanel
import com.intellij.docker.ui.utils.addRadioButton
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.installActivityListener
import com.intellij.docker.ui.utils.newCardPanel
import com.intellij.docker.ui.utils.newRadioButtonPanel
import com.intellij.docker.ui.utils.sortedListOfInts
import com.intellij.docker.updateBinaryPaths
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.icons.AllIcons
import com.intellij.ide.IdeBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.CloudBundle
import com.intellij.remoteServer.RemoteServerConfigurable
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.HelpIdAwareLinkListener
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.actionButton
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.containers.ContainerUtil
import com.intellij.util.ui.JBEmptyBorder
import java.nio.file.Path
import java.util.function.Supplier
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DockerConnectionConfigurable(containerManagementTool: ContainerManagementTool?,
                                   val configuration: DockerCloudConfiguration,
                                   val project: Project?) : RemoteServerConfigurable(), CheckedDisposable {
  /**
   * Volatile because isDisposed may be read off the EDT; dispose sets it only after the scope has
   * been cancelled.
   */
  @Volatile private var myIsDisposed: Boolean = false
  /**
   * A supervisor scope, so one failing child coroutine does not cancel its siblings or the scope
   * itself.
   */
  private val myScope = DockerMainCoroutineScopeHolder.getInstance().createChildScope(isSupervisor = true)
  private val myPathMappingEditor = DockerPathMappingEditor()
  /**
   * Keyed by configurator id, and filled only for configurators whose createEditors succeeded;
   * myContributedEditors gets the same key at the same time.
   */
  internal val myContributedButtons = mutableMapOf<String, JBRadioButton>()
  internal val myContributedEditors = mutableMapOf<String, ContributedEditor>()

  private val myConnectionStatusText = AtomicProperty("")
  /**
   * Default executable editor, used whenever the selected configurator contributes no executable
   * editor of its own.
   */
  internal val myDockerExecutableEditor = DockerContributedExecutableEditor(myScope, ::isVisibleInProject)
    .also { Disposer.register(this, it) }

  /**
   * Holds only configurators whose createEditors returned a non-null executableEditor.
   */
  internal val myContributedExecutableEditors = mutableMapOf<String, ContributedExecutableEditor>()

  /**
   * Reassigned by reset and by each radio button's listener; isModified, apply and the connection
   * test all read it.
   */
  internal var myCurrentExecutablesEditor: ContributedExecutableEditor = myDockerExecutableEditor

  /**
   * Stays false until updateBinaryPaths returns, and hides the Loading row once it turns true.
   */
  internal val myPathsPanelIsVisible = AtomicBooleanProperty(false)
  internal val myProgressIconHolder = JBLabel(AnimatedIcon.Default.INSTANCE)
  /**
   * Groups all contributed radio buttons, so selecting one deselects the others.
   */
  internal val myButtonsGroup = ButtonGroup()

  /** Connection is checked only after all editors are added */
  private var myCanCheckConnection = false

  /**
   * Ids of configurators whose editors are still being created.
   */
  internal val myInProgressConfiguratorsSet = object : HashSet<String>() {
    // Each add or remove updates the spinner, so it stays visible while any configurator is still
    // creating editors.
    override fun add(element: String): Boolean = super.add(element).also { myProgressIconHolder.isVisible = isNotEmpty() }

    override fun remove(element: String): Boolean = super.remove(element).also { myProgressIconHolder.isVisible = isNotEmpty() }
  }

  /**
   * One context object, shared by every configurator's createEditors call and by each Refresh.
   */
  internal val myConfiguratorContext = ConfiguratorContext(myScope, containerManagementTool, project)

  override fun createComponent(): JComponent {
    // Copied once so that Refresh reuses the same list of configurators.
    val configurators = DockerConnectionConfigurator.EP_NAME.extensionList.toMutableList()

    val executablesPlaceHolderObject = newCardPanel()
    val executablesPlaceHolder = executablesPlaceHolderObject.panel
    val mainPlaceHolder = newRadioButtonPanel()

    // The listener runs in myScope; it switches to the EDT because
    // updateConnectionComponentsAvailability requires it.
    executablesPlaceHolder.installActivityListener(this, myScope) {
      withContext(Dispatchers.EDT) {
        updateConnectionComponentsAvailability()
      }
    }

    mainPlaceHolder.installActivityListener(this, myScope) {
      withContext(Dispatchers.EDT) {
        updateConnectionComponentsAvailability()
      }
    }

    // Rows appear in this order: loading notice, executable cards, connect label with spinner and
    // Refresh, configurator radios, status text, path mappings.
    val mainPanel = panel {
      configurePlaceHolders(executablesPlaceHolderObject, this@DockerConnectionConfigurable, configurators, mainPlaceHolder)

      row {
        icon(AnimatedIcon.Default.INSTANCE).gap(RightGap.SMALL)
        comment(DockerBundle.message("Loading.label"))
      }.visibleIf(!myPathsPanelIsVisible)

      row {
        cell(executablesPlaceHolder)
      }

      row {
        label(DockerBundle.message("DockerCloudConfigurable.connect.daemon.text")).resizableColumn()
        cell(myProgressIconHolder)

        // Refresh empties both placeholders, then re-adds the default executable card and
        // re-creates every configurator's editors.
        actionButton(object : AnAction(Supplier { IdeBundle.message("action.refresh") }, AllIcons.Actions.Refresh) {
          override fun actionPerformed(e: AnActionEvent) {
            executablesPlaceHolder.removeAll()
            mainPlaceHolder.removeAll()
            configurePlaceHolders(executablesPlaceHolderObject, this@DockerConnectionConfigurable, configurators, mainPlaceHolder)
          }
        })
      }

      row {
        cell(mainPlaceHolder)
      }

      row {
        // The status text follows myConnectionStatusText; the listener is tied to this
        // configurable, so disposal detaches it. Links in the status are routed through help-id
        // handling.
        text("").applyToComponent {
          addHyperlinkListener(HelpIdAwareLinkListener.getInstance())
          myConnectionStatusText.afterChange(this@DockerConnectionConfigurable) { text = it.asNlsSafe() }
        }
      }

      row {
        cell(myPathMappingEditor.panel).align(Align.FILL)
      }
    }.withBorder(JBEmptyBorder(10))

    return mainPanel
  }

  /**
   * Returns true on the first difference found. Differences are checked in this order: the
   * executable editor, then whether a different configurator is selected than the stored id, then
   * that configurator's editor, then the path mappings. Returns false when no button is selected.
   */
  override fun isModified(): Boolean {
    if (myCurrentExecutablesEditor.isModified(configuration)) {
      return true
    }

    for ((id, button) in myContributedButtons.entries) {
      if (button.isSelected) {
        // The id came from a button created for a registered configurator, so the lookup is
        // asserted non-null.
        val configurator = DockerConnectionConfigurator.findById(id)!!

        if (id != configuration.customConfiguratorId) {
          return true
        }

        val editor = myContributedEditors[id]!!
        return configurator.isEditorModified(editor, configuration) ||
               !ContainerUtil.equalsIdentity(myPathMappingEditor.items, configuration.pathMappings)
      }
    }

    return false
  }

  override fun apply() {
    // Clears connection fields first, so values from a previously selected configurator do not
    // survive when another one writes.
    configuration.apiUrl = ""
    configuration.certificatesPath = null
    configuration.customConfiguratorId = null

    myCurrentExecutablesEditor.applyTo(configuration)

    for ((id, radio) in myContributedButtons.entries) {
      // With exclusive radio buttons, at most one editor writes and sets customConfiguratorId.
      val editor = myContributedEditors[id] ?: continue
      if (radio.isSelected) {
        editor.applyTo(configuration)
        configuration.customConfiguratorId = id
      }
    }

    if (configuration.customConfiguratorId == null) {
      throw RuntimeConfigurationError(DockerBundle.message("DockerCloudConfigurable.error.connectionNotSpecified"))
    }

    // Stores an unmodifiable copy, so later edits in the mapping editor do not reach the
    // configuration.
    val list = java.util.List.copyOf(myPathMappingEditor.items)
    configuration.pathMappings = list

    // Called last, after every field of the configuration has been written.
    configuration.dropCache()
  }

  override fun reset() {
    val customConfiguratorId = configuration.customConfiguratorId
    // Falls back to the default executable editor when no id is stored or that configurator has no
    // executable editor.
    myCurrentExecutablesEditor = customConfiguratorId?.let { myContributedExecutableEditors[it] } ?: myDockerExecutableEditor

    if (customConfiguratorId != null) {
      myContributedButtons[customConfiguratorId]?.let { button ->
        val editor = myContributedEditors[customConfiguratorId]
        // The stored configurator's button is selected only if
        // configuration.isVisibleInProject(project) holds.
        button.isSelected = configuration.isVisibleInProject(project)
        editor!!.resetFrom(configuration)
      }
    }

    // Every other contributed editor is also reset from the same configuration, so switching
    // radios shows stored values.
    for ((id, editor) in myContributedEditors.entries) {
      if (id == customConfiguratorId) continue
      editor.resetFrom(configuration)
    }

    myPathMappingEditor.items = configuration.pathMappings

    updateConnectionComponentsAvailability()
    myCurrentExecutablesEditor.resetFrom(configuration)
  }

  @RequiresEdt
  internal fun updateConnectionComponentsAvailability() {
    myContributedEditors.forEach { (id, editor) ->
      editor.setEditorIsSelected(myContributedButtons[id]?.isSelected ?: false)
    }

    // Stays false until the first configurePlaceHolders run completes; with no selected button it
    // returns after updating the editors.
    if (myCanCheckConnection) {
      val (id, editor) = myContributedEditors
        .entries
        .firstOrNull { (configuratorId, _) -> myContributedButtons[configuratorId]?.isSelected ?: false }
        ?: return

      // A fresh configuration, so that testing never writes into the stored one.
      val temporaryConfiguration = DockerCloudConfiguration().apply {
        customConfiguratorId = id
        contextPath = project?.projectFilePath?.let(Path::of)
      }

      myCurrentExecutablesEditor.applyTo(temporaryConfiguration)

      // If the editor cannot write its values, the exception goes to the status line and no test
      // runs.
      runCatching { editor.applyTo(temporaryConfiguration) }.onFailure { error ->
        myConnectionStatusText.set(CloudBundle.message("cloud.status.cannot.connect", error))
      }.onSuccess {
        testConnectionOn(temporaryConfiguration)
      }
    }
  }

  override fun isDisposed(): Boolean {
    return myIsDisposed
  }

  override fun dispose() {
    myScope.cancel()
    myIsDisposed = true
  }

  /**
   * Always false; this form runs its checks through updateConnectionComponentsAvailability and
   * testConnectionOn.
   */
  override fun canCheckConnection(): Boolean {
    return false
  }

  /**
   * Shows a connecting message first; the callback then replaces it with success, the CLI's stderr
   * lines joined by newlines, or the error message.
   */
  private fun testConnectionOn(temporaryConfiguration: DockerCloudConfiguration) {
    myConnectionStatusText.set(CloudBundle.message("task.title.connecting"))
    myCurrentExecutablesEditor.testConnectionOn(temporaryConfiguration) { result ->
      if (result.isSuccess) {
        myConnectionStatusText.set(CloudBundle.message("cloud.status.connection.successful"))
      }

      result.onFailure { error ->
        if (error is Cli.ExitCodeException) {
          myConnectionStatusText.set(error.result.stdErr.joinToString(separator = "\n"))
        }
        else {
          myConnectionStatusText.set(error.message ?: "Unknown error")
        }
      }
    }
  }

  /**
   * Returns true when no configurator is stored, false when the stored id is unknown, and
   * otherwise whether that configurator applies to the project path.
   */
  fun isVisibleInProject(): Boolean {
    // Null when there is no project or it has no file path, and then passed to isApplicableTo as
    // null.
    val contextPath = project?.projectFilePath?.let(Path::of)

    return configuration.customConfiguratorId?.let {
      DockerConnectionConfigurator
        .findById(it)
        ?.let { configurator ->
                 configurator.isApplicableTo(contextPath)
        } ?: false
    } ?: true
  }

  /**
   * Takes the configurable explicitly, although it is always called with this.
   */
  private fun configurePlaceHolders(executablesPlaceHolderObject: ComplementaryCardPanel,
                                    configurable: DockerConnectionConfigurable,
                                    configurators: MutableList<DockerConnectionConfigurator>,
                                    mainPlaceHolder: JPanel) {
    executablesPlaceHolderObject.addCard(configurable.myDockerExecutableEditor.component, selected = true)
    // UNDISPATCHED runs on the calling thread until the first suspension; ModalityState.any lets
    // it continue while a modal dialog is open.
    configurable.myScope.launch(Dispatchers.EDT + ModalityState.any().asContextElement(), CoroutineStart.UNDISPATCHED) {
      updateBinaryPaths(configurable.configuration)

      configurable.myPathsPanelIsVisible.set(true)

      // add returns the value's position in the sorted list. For example, if index 2 finishes
      // first it goes to 0, then index 0 goes to 0, then index 1 goes to 1, so the radios end up
      // in extension order.
      val insertedConfiguratorIndices = sortedListOfInts()
      val contextPath = configurable.project?.projectFilePath?.let(Path::of)
      configurable.configuration.contextPath = contextPath

      // Each id is marked in progress before its async starts; the async blocks inherit the EDT
      // context, so UI changes stay on the EDT.
      configurators.mapIndexed { index, configurator ->
        configurable.myInProgressConfiguratorsSet.add(configurator.id)
        async {
          // A configurator that fails to create its editors is skipped
          val editors = runCatching { configurator.createEditors(configurable.myConfiguratorContext) }.getOrNull()

          // Removed whether creation succeeded or not, so the spinner cannot stay on for a failed
          // configurator.
          configurable.myInProgressConfiguratorsSet.remove(configurator.id)

          if (editors != null) {
            val editor = editors.editor.also {
              Disposer.register(configurable, it)
            }
            val insertionIndex = insertedConfiguratorIndices.add(index)
            // A button starts selected only if the configurator both wants selection and applies
            // to the project path; it is disabled when it does not apply.
            val selected = configurator.isShouldBeSelected(configurable.configuration) && configurator.isApplicableTo(contextPath)
            val button = mainPlaceHolder.addRadioButton(
              editor.component,
              configurator.label,
              insertionIndex,
              selected,
              configurable.myButtonsGroup,
              configurator is Beta
            )

            button.isEnabled = configurator.isApplicableTo(contextPath)
            configurable.myContributedButtons[configurator.id] = button
            configurable.myContributedEditors[configurator.id] = editor
            editor.resetFrom(configurable.configuration)

            val executableEditor = editors.executableEditor?.also {
              Disposer.register(configurable, it)
              configurable.myContributedExecutableEditors[configurator.id] = it

              // The executable card is shown if its radio starts selected.
              executablesPlaceHolderObject.addCard(it.component, selected)
              it.resetFrom(configurable.configuration)
            }

            // Selecting the radio makes its executable editor, or the default one, current and
            // shows its card.
            button.addActionListener {
              val currentEditor = executableEditor ?: configurable.myDockerExecutableEditor

              configurable.myCurrentExecutablesEditor = currentEditor
              executablesPlaceHolderObject.show(executableEditor?.component ?: configurable.myDockerExecutableEditor.component)
            }
          }
        }
      }.awaitAll()
    }.invokeOnCompletion {
      // Runs when the launched job completes, whether normally, by failure or by cancellation.
      // reset then triggers the first connection check with all editors present.
      configurable.myCanCheckConnection = true

      // Reset once all editors are added, so that the connection check sees them
      configurable.reset()
    }
  }
}
