/*
 * Drives the Docker connection settings page on the Swing event thread and checks how the
 * Docker-in-Docker choice, behind a registry flag, is offered, preselected, checked with the
 * docker CLI, applied, reset and rebuilt on refresh. Each test opens a page for a given project
 * path, polls until the page's background work has filled in its buttons or status, then inspects
 * and drives the page inside edt calls. Pages are disposed and the flag reset after every test.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.connection.DockerInDockerConnectionConfigurator
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.ide.IdeBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.HelpIdAwareLinkListener
import java.awt.Container
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.SwingUtilities
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class DockerConnectionConfigurableTest {
  @TempDir
  lateinit var tmp: Path
  /**
   * Pages opened by a test, disposed in tearDown.
   */
  private val pages = mutableListOf<DockerConnectionConfigurable>()

  @AfterEach
  fun tearDown() {
    pages.forEach(Disposer::dispose)
    Registry.get("docker.in.docker.config.enabled").resetToDefault()
  }

  @Test
  fun `in a container the Docker-in-Docker connection is preselected, checked with the CLI, applied and reset`() {
    Registry.get("docker.in.docker.config.enabled").setValue(true)
    // The docker script fails with a daemon error, so the CLI check shown on the page reports it.
    val docker = tmp.resolve("docker").apply { writeText("#!/bin/sh\necho 'Cannot connect to the Docker daemon' >&2\nexit 1\n") }
    docker.toFile().setExecutable(true)
    val configuration = DockerCloudConfiguration().apply { dockerExecutablePath = docker.toString() }
    val (page, component) = open(configuration, Path.of("/docker-0123456789ab/proj"))

    // The status text fills in asynchronously, so poll until the CLI error appears.
    waitFor { edt { statusText(component)!! }.contains("Cannot connect to the Docker daemon") }
    edt {
      val button = page.myContributedButtons.getValue(DockerInDockerConnectionConfigurator.ID)
      assertTrue(button.isSelected && button.isEnabled)
      // The preselection differs from the stored configuration, so the page counts as modified.
      assertTrue(page.isModified())

      page.apply()
      assertEquals(DockerInDockerConnectionConfigurator.ID, configuration.customConfiguratorId)
      assertEquals(docker.toString(), configuration.dockerExecutablePath)
      // After apply the stored values match the page.
      assertFalse(page.isModified())
      assertTrue(page.isVisibleInProject())

      page.myButtonsGroup.clearSelection()
      // reset selects the connection again from the applied configuration.
      page.reset()
      assertTrue(button.isSelected)
    }
  }

  @Test
  fun `refresh rebuilds the connection still selected, and it applies`() {
    Registry.get("docker.in.docker.config.enabled").setValue(true)
    val configuration = DockerCloudConfiguration()
    val (page, component) = open(configuration, Path.of("/docker-0123456789ab/proj"))
    waitFor { edt { page.myContributedButtons.isNotEmpty() } }
    // Keeps the button from before the refresh so the wait below can spot its replacement.
    val before = edt { page.myContributedButtons.getValue(DockerInDockerConnectionConfigurator.ID) }
    edt { refreshButton(component)!!.doClick() }
    // The refresh is done once a new button object has replaced the old one.
    waitFor { edt { page.myContributedButtons[DockerInDockerConnectionConfigurator.ID].let { it != null && it !== before } } }
    edt {
      assertTrue(page.myContributedButtons.getValue(DockerInDockerConnectionConfigurator.ID).isSelected)
      page.apply()
      assertEquals(DockerInDockerConnectionConfigurator.ID, configuration.customConfiguratorId)
    }
  }

  @Test
  fun `outside a container the connection is offered disabled and applying without a selection is refused`() {
    Registry.get("docker.in.docker.config.enabled").setValue(true)
    val configuration = DockerCloudConfiguration()
    val (page, _) = open(configuration, tmp)
    waitFor { edt { page.myContributedButtons.isNotEmpty() } }
    edt {
      val button = page.myContributedButtons.getValue(DockerInDockerConnectionConfigurator.ID)
      // With a project path outside a container the button is offered but neither selected nor
      // enabled.
      assertFalse(button.isSelected || button.isEnabled)
      assertThrows<RuntimeConfigurationError> { page.apply() }
      // A refused apply leaves the configuration untouched.
      assertNull(configuration.customConfiguratorId)
    }
  }

  @Test
  fun `with the registry flag off no connection is listed`() {
    val (page, _) = open(DockerCloudConfiguration(), Path.of("/docker-0123456789ab/proj"))
    // Waits until the paths panel shows and no configurator is still loading, since an empty
    // button map alone could mean not loaded yet.
    waitFor { edt { page.myPathsPanelIsVisible.get() && page.myInProgressConfiguratorsSet.isEmpty() } }
    edt {
      assertTrue(page.myContributedButtons.isEmpty())
      assertThrows<RuntimeConfigurationError> { page.apply() }
    }
  }

  /** Opens the page as the host's settings dialog does. */
  private fun open(configuration: DockerCloudConfiguration, projectPath: Path): Pair<DockerConnectionConfigurable, JComponent> {
    val page = DockerConnectionConfigurable(dockerTool, configuration, Project("p", projectPath)).also { pages += it }
    // The component is created and then reset on the event thread, in that order, as the settings
    // dialog would.
    return page to edt { page.createComponent().also { page.reset() } }
  }

  /**
   * Depth-first search for the editor pane that carries the help link listener, taken to be the
   * status line.
   */
  private fun statusText(component: Container): String? = component.components.firstNotNullOfOrNull {
    if (it is JEditorPane && HelpIdAwareLinkListener.getInstance() in it.hyperlinkListeners) it.text else (it as? Container)?.let(::statusText)
  }

  private fun refreshButton(component: Container): JButton? = component.components.firstNotNullOfOrNull {
    if (it is JButton && it.toolTipText == IdeBundle.message("action.refresh")) it else (it as? Container)?.let(::refreshButton)
  }

  /**
   * Runs action on the event thread and rethrows its exception here, so assertions inside still
   * fail the test.
   */
  private fun <T> edt(action: () -> T): T {
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }

  private fun waitFor(condition: () -> Boolean) {
    // Polls every 20 ms and fails after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out" }
      Thread.sleep(20)
    }
  }
}
