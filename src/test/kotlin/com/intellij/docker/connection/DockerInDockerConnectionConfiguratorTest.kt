/*
 * Tests the Docker-in-Docker connection configurator, looked up by its ID: it applies only when
 * the context path lies under a /docker-<id> root, connects by running the docker CLI as a socket
 * process, offers editors only behind a registry flag, and runs CLI commands and eel APIs for the
 * container named in the path.
 */
package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.cli.Cli
import com.intellij.docker.ijent.DockerEelDescriptor
import com.intellij.docker.settings.dockerTool
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.util.InvalidDataException
import com.intellij.openapi.util.registry.Registry
import java.nio.file.Path
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DockerInDockerConnectionConfiguratorTest {
  @TempDir
  lateinit var tmp: Path
  /**
   * A context path under a /docker- root with a 12-character container id.
   */
  private val inDocker = Path.of("/docker-0123456789ab/proj/.idea/misc.xml")
  private val configurator = DockerConnectionConfigurator.findById(DockerInDockerConnectionConfigurator.ID)!!

  @Test
  fun `connects through a dial-stdio process started in the container's environment`() = runBlocking {
    // The script named docker runs cat, so whatever goes into the socket comes straight back out.
    val docker = tmp.resolve("docker").apply { writeText("#!/bin/sh\nexec cat\n") }
    docker.toFile().setExecutable(true)
    val config = DockerCloudConfiguration().apply {
      customConfiguratorId = DockerInDockerConnectionConfigurator.ID
      contextPath = inDocker
      dockerExecutablePath = docker.toString()
    }
    val agentConfig = configurator.configureConnection(config) as DockerAgentConfig.WithConnectionViaSocket
    // Configuring also records the located binaries, with docker-compose mapped to its plain name.
    assertEquals(mapOf("docker" to "docker", "docker-compose" to "docker-compose"), config.locatedBinaries.toMap())
    // socketFactory opens a new connection; use closes it even if the assertion fails.
    agentConfig.socketFactory().use { socket ->
      socket.getOutputStream().apply { write("_ping\n".toByteArray()); flush() }
      assertEquals("_ping", socket.getInputStream().bufferedReader().readLine())
    }
    assertNull(configurator.configureConnection(DockerCloudConfiguration()))
  }

  @Test
  fun `applies and is selected only where the context lies in a container`() {
    assertTrue(configurator.isApplicableTo(inDocker))
    assertTrue(configurator.isShouldBeSelected(DockerCloudConfiguration().apply { contextPath = inDocker }))
    assertFalse(configurator.isApplicableTo(tmp))
    assertFalse(configurator.isApplicableTo(null))
    assertFalse(configurator.isShouldBeSelected(DockerCloudConfiguration().apply { contextPath = tmp }))
  }

  @Test
  fun `editors exist only while the registry flag is on and never report changes`() = runBlocking {
    val context = DockerConnectionConfigurator.ConfiguratorContext(this, dockerTool, null)
    assertNull(configurator.createEditors(context))
    // The finally block resets the flag so later tests see the default.
    Registry.get("docker.in.docker.config.enabled").setValue(true)
    try {
      val editors = configurator.createEditors(context)!!
      assertNull(editors.executableEditor)
      assertFalse(configurator.isEditorModified(editors.editor, DockerCloudConfiguration()))
    }
    finally {
      Registry.get("docker.in.docker.config.enabled").resetToDefault()
    }
  }

  @Test
  fun `CLI processes run in the command's directory or the context root, eel API of the context or none`() = runBlocking {
    val config = DockerCloudConfiguration().apply { contextPath = tmp.resolve("proj") }
    suspend fun pwd(commandLine: GeneralCommandLine) = Cli.run(configurator.cliProcessCreator(config, commandLine)).stdOut.single()
    // With no working directory the command runs in /.
    assertEquals("/", pwd(GeneralCommandLine("pwd")))
    // Compared with the real path so a temp directory reached through a symlink still matches.
    assertEquals(tmp.toRealPath().toString(), pwd(GeneralCommandLine("pwd").withWorkingDirectory(tmp)))
    assertEquals("docker", configurator.commandLocator(config, "docker"))

    // The eel descriptor carries the container id taken from the /docker- root.
    assertEquals(DockerEelDescriptor("0123456789ab"), configurator.eelApiProvider(config.apply { contextPath = inDocker }).descriptor)
    // A configuration with no context path has no container to reach.
    assertThrows<InvalidDataException> { runBlocking { configurator.eelApiProvider(DockerCloudConfiguration()) } }
    // Makes runBlocking return Unit, since a JUnit test method must not return a value and
    // assertThrows would otherwise be the lambda's result.
    Unit
  }
}
