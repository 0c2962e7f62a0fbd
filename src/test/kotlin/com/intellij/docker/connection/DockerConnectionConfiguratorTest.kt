/*
 * Checks two helpers of the Docker connection code: reading the SSH configuration id from a remote
 * server, and telling a standalone docker-compose binary from the docker CLI.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.remoteServer.configuration.RemoteServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DockerConnectionConfiguratorTest {
  @Test
  fun `the SSH id is read only from configurations of the SSH configurator`() {
    val config = DockerCloudConfiguration().apply { contributedData[DOCKER_SSH_CONFIG_ID] = "ssh-7" }
    // The id is stored but ignored until the configuration names the SSH configurator.
    assertNull(RemoteServer("remote", config).sshId)
    config.customConfiguratorId = DOCKER_SSH_CONFIGURATOR_ID
    assertEquals("ssh-7", RemoteServer("remote", config).sshId)
  }

  @Test
  fun `compose v1 is the standalone binary, not the docker plugin`() {
    assertTrue("/usr/local/bin/docker-compose".isDockerComposeV1())
    assertFalse("/usr/bin/docker".isDockerComposeV1())
    // A null path counts as not in a container.
    assertFalse(isInDocker(null))
  }
}
