/*
 * Provides a Docker connection configurator for a context path inside a container, routing the
 * Docker CLI and the agent socket through an EelApi resolved from the configuration's context
 * path. The editor is contributed only when a registry flag is on; it is an empty panel that never
 * reports changes. configureConnection resolves the EelApi first, then updates binary paths, then
 * returns a socket config whose dummy socket wraps a blocking call to eelProcess. Applicability
 * and default selection both rest on isInDocker of the context path.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DefaultDockerCliConnection
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerCliConnectionHint
import com.intellij.docker.agent.client.ProcessBasedDummySocket
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.settings.ContainerManagementTool
import com.intellij.docker.settings.dockerTool
import com.intellij.docker.updateBinaryPaths
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.EelApi
import com.intellij.platform.eel.provider.asEelPath
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JPanel

internal class DockerInDockerConnectionConfigurator : DockerConnectionConfigurator {

  override val id: String
    get() = ID

  override val label: String = DockerBundle.message("DockerInDockerConfigurator.label")

  override fun getContainerManagementTool(config: DockerCloudConfiguration): ContainerManagementTool? = dockerTool

  override suspend fun createEditors(context: DockerConnectionConfigurator.ConfiguratorContext): DockerConnectionConfigurator.ContributedEditors? {
    // With registry key docker.in.docker.config.enabled off, null is returned and no editor is
    // contributed.
    return if (Registry.`is`("docker.in.docker.config.enabled")) DockerConnectionConfigurator.ContributedEditors(DockerInDockerConfigEditor()) else null
  }

  /**
   * The editor holds no state, so it never differs from the baseline.
   */
  override fun isEditorModified(editor: SettingsEditor<DockerCloudConfiguration>, baseline: DockerCloudConfiguration): Boolean = false

  // The binary is resolved through PATH inside the container
  override val commandLocator: suspend (DockerCloudConfiguration, binaryName: String) -> String?
    get() = { _, binaryName -> binaryName }

  /**
   * Walks context path, Eel path, descriptor, EelApi; a null at any step throws
   * InvalidDataException, whereas configureConnection returns null in the same case.
   */
  override val eelApiProvider: suspend (DockerCloudConfiguration) -> EelApi
    get() = { config ->
      config
        .contextPath
        ?.asEelPath()
        ?.descriptor
        ?.toEelApi()
      ?: throw InvalidDataException("Missing context EelApi")
    }

  override fun getDockerCliConnectionHint(config: DockerCloudConfiguration): DockerCliConnectionHint = DefaultDockerCliConnection

  /**
   * An explicit working directory is kept; otherwise the root of the context path is used, and if
   * that is null too, null is passed on.
   */
  override val cliProcessCreator: suspend (DockerCloudConfiguration, commandLine: GeneralCommandLine) -> Process
    get() = { config, cmd -> 
      val wd = cmd.workingDirectory ?: config.contextPath?.root
      cmd.withWorkingDirectory(wd).createProcess()
    }

  override fun isApplicableTo(contextPath: Path?): Boolean {
    return isInDocker(contextPath)
  }

  override suspend fun configureConnection(config: DockerCloudConfiguration): DockerAgentConfig? {
    // Resolves the EelApi from the context path, as eelApiProvider does. A null context path
    // yields null, so no connection is configured.
    val eelApi = config
      .contextPath
      ?.asEelPath()
      ?.descriptor
      ?.toEelApi() ?: return null

    // Reached only once an EelApi exists, so a missing context path leaves binary paths untouched.
    updateBinaryPaths(config)

    return DockerAgentConfig.WithConnectionViaSocket {
      ProcessBasedDummySocket {

        // The socket lambda is not suspending, so runBlockingCancellable bridges into the suspend
        // eelProcess call, blocking the calling thread while staying cancellable.
        runBlockingCancellable {
          eelProcess(eelApi, config)
        }
      }
    }
  }

  /**
   * Uses the same check as isApplicableTo, so an applicable context is also preselected.
   */
  override fun isShouldBeSelected(config: DockerCloudConfiguration): Boolean {
    return isInDocker(config.contextPath)
  }

  private class DockerInDockerConfigEditor : DockerConnectionConfigurator.ContributedEditor() {
    override fun resetEditorFrom(s: DockerCloudConfiguration) {
    }

    override fun applyEditorTo(s: DockerCloudConfiguration) {
    }

    override fun createEditor(): JComponent = JPanel()
  }

  companion object {
    /**
     * Value returned by the id property.
     */
    const val ID = "DockerInDockerConnectionConfigurator"
  }
}
