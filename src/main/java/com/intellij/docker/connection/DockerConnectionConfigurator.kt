package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.ijent.DockerEelMachine
import com.intellij.openapi.util.SystemInfo
import com.intellij.platform.eel.provider.utils.JEelUtils
import com.intellij.remoteServer.configuration.RemoteServer
import java.nio.file.Path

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
