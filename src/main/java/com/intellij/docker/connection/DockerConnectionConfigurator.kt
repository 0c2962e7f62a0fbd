package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.DockerEelMachine
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.utils.JEelUtils
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A way to reach a Docker daemon (local socket, SSH, Docker-in-Docker, ...), offered as a radio button on the
 * Docker connection settings page.
 */
interface DockerConnectionConfigurator {
  val id: String
  val label: String

  fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool?

  /** Null when the configurator offers no editors here; it is then left off the settings page. */
  suspend fun createEditors(context: ConfiguratorContext): ContributedEditors?

  fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean

  /** Answers the path of a binary (by its bare name) to run for this connection, or null when not found. */
  val commandLocator: suspend (DockerCloudConfiguration, binaryName: String) -> String?

  val eelApiProvider: suspend (DockerCloudConfiguration) -> EelApi

  fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint

  /** Starts a docker CLI process for this connection. */
  val cliProcessCreator: suspend (DockerCloudConfiguration, commandLine: GeneralCommandLine) -> Process

  fun isApplicableTo(contextPath: Path?): Boolean

  suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig?

  fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean

  /** Marks a configurator whose radio button is labelled as beta. */
  interface Beta

  class ConfiguratorContext(val scope: CoroutineScope, val containerManagementTool: ContainerManagementTool?, val project: Project?)

  class ContributedEditors(val editor: ContributedEditor, val executableEditor: ContributedExecutableEditor? = null)

  abstract class ContributedEditor : SettingsEditor<DockerCloudConfiguration>() {
    /** The editor's fields are enabled only while its configurator is selected. */
    open fun setEditorIsSelected(isSelected: Boolean) = UIUtil.setEnabled(component, isSelected, true)
  }

  /** Edits the executables a connection runs and tests the connection with them. */
  abstract class ContributedExecutableEditor : SettingsEditor<DockerCloudConfiguration>() {
    abstract fun isModified(baseline: DockerCloudConfiguration): Boolean

    /** Checks the connection described by [config]; [onResult] is called on the EDT. */
    abstract fun testConnectionOn(config: DockerCloudConfiguration, onResult: (Result<Unit>) -> Unit)
  }

  /**
   * The docker executable path; an empty path means the located or default `docker`. The connection test runs
   * `docker version` with it and fails with [Cli.ExitCodeException] carrying the CLI's stderr.
   */
  class DockerContributedExecutableEditor(private val scope: CoroutineScope,
                                          private val isVisibleInProject: () -> Boolean) : ContributedExecutableEditor() {
    private val myPathField = JTextField(30)
    private var myTestJob: Job? = null

    override fun createEditor(): JComponent = panel {
      row(DockerBundle.message("DockerExecutableEditor.label")) { cell(myPathField).align(AlignX.FILL) }
    }

    override fun resetEditorFrom(s: DockerCloudConfiguration) {
      myPathField.text = s.dockerExecutablePath
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
      s.dockerExecutablePath = myPathField.text.trim()
    }

    override fun isModified(baseline: DockerCloudConfiguration): Boolean = myPathField.text.trim() != baseline.dockerExecutablePath

    override fun testConnectionOn(config: DockerCloudConfiguration, onResult: (Result<Unit>) -> Unit) {
      myTestJob?.cancel()
      myTestJob = scope.launch {
        val result = runCatching {
          val commandLine = GeneralCommandLine(config.dockerExecutable(), "version")
          val creator = config.customConfiguratorId?.let(::findById)?.cliProcessCreator
          Cli.run(creator?.invoke(config, commandLine) ?: commandLine.createProcess())
          Unit
        }
        withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) { onResult(result) }
      }
    }
  }

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DockerConnectionConfigurator> = ExtensionPointName("com.intellij.docker.connectionConfigurator")

    fun findById(id: String): DockerConnectionConfigurator? = EP_NAME.extensionList.firstOrNull { it.id == id }
  }
}

const val DOCKER_SSH_CONFIGURATOR_ID: String = "DockerSshConnectionConfigurator"

/**
 * Namespaced under the configurator id so it cannot clash with other contributed data keys.
 */
const val DOCKER_SSH_CONFIG_ID: String = "$DOCKER_SSH_CONFIGURATOR_ID.SshConfigId"

const val CONTAINER_MANAGEMENT_TOOL: String = "ContainerManagementTool"

internal val DOCKER_DEFAULT_EXECUTABLE: String =
  if (SystemInfo.isWindows) "docker.exe" else "docker"

internal val DOCKER_COMPOSE_DEFAULT_EXECUTABLE: String =
  if (SystemInfo.isWindows) "docker-compose.exe" else "docker-compose"

/**
 * Non-null only for servers whose configuration uses the SSH configurator; the id is then read
 * from contributedData under DOCKER_SSH_CONFIG_ID.
 */
val RemoteServer<DockerCloudConfiguration>.sshId: String?
  get() =
    configuration
      .takeIf { it.customConfiguratorId == DOCKER_SSH_CONFIGURATOR_ID }
      ?.contributedData?.get(DOCKER_SSH_CONFIG_ID) as String?

// The legacy standalone binary is named "docker-compose", unlike the "docker compose" plugin
internal fun String.isDockerComposeV1(): Boolean =
  endsWith(DOCKER_COMPOSE_DEFAULT_EXECUTABLE)

/**
 * True only when the path maps to an eel path whose descriptor's machine is a Docker machine; a
 * null path, unmappable path or missing descriptor gives false.
 */
fun isInDocker(contextPath: Path?): Boolean {
  contextPath ?: return false
  val eelPath = JEelUtils.toEelPath(contextPath)
  val descriptor = eelPath?.descriptor
  return if (eelPath != null && descriptor != null) {
    descriptor.machine is DockerEelMachine
  } else {
    false
  }
}
