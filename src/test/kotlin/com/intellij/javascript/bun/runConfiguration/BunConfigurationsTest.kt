/*
 * Tests Bun's run and attach configurations: editing through the settings editor, checking working
 * directory, script path and WebSocket url, saving to XML and reading back, creating
 * configurations from a file through the producer only when Bun is the project's JavaScript
 * runtime, and the Run Anything provider for bun commands. Configurations start from the run
 * type's template for a project rooted in the temp directory.
 */
package com.intellij.javascript.bun.runConfiguration

import com.intellij.execution.Executor
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.configuration.EnvironmentVariablesData
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.execution.configurations.RuntimeConfigurationException
import com.intellij.execution.util.ProgramParametersConfigurator
import com.intellij.ide.actions.runAnything.activity.RunAnythingProvider
import com.intellij.javascript.bun.BunBundle
import com.intellij.javascript.bun.JavascriptBunIcons
import com.intellij.javascript.bun.runConfiguration.attach.BunAttachConfiguration
import com.intellij.javascript.bun.runConfiguration.attach.BunAttachConfigurationType
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfiguration
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfigurationEditor
import com.intellij.javascript.bun.runConfiguration.run.BunRunConfigurationType
import com.intellij.javascript.bun.settings.BunRuntimeType
import com.intellij.javascript.runtime.settings.JSRuntimeConfiguration
import com.intellij.openapi.actionSystem.SimpleDataContext
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.emptyText
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import com.jetbrains.nodejs.run.NodeJsRunConfiguration
import org.jdom.Element
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BunConfigurationsTest {
  @TempDir lateinit var dir: Path
  private val project by lazy { Project("p", dir) }
  /**
   * A getter, so the configuration type is looked up on each use.
   */
  private val runType get() = ConfigurationTypeUtil.findConfigurationType(BunRunConfigurationType::class.java)

  private fun run() = runType.createTemplateConfiguration(project) as BunRunConfiguration

  /**
   * Returns the message of the exception checkConfiguration must throw.
   */
  private fun error(configuration: BunRunConfiguration) =
    assertThrows(RuntimeConfigurationException::class.java) { configuration.checkConfiguration() }.message

  @Test
  fun `run configuration is edited, checked and stored`() {
    Files.createDirectories(dir.resolve("src"))
    Files.writeString(dir.resolve("src/index.ts"), "console.log(1)")
    val configuration = run()
    val editor = BunRunConfigurationEditor(project)
    editor.resetFrom(configuration.apply { filePath = "src/index.ts"; applicationParameters = "--a"; stopOnEntry = true })
    val edited = run()
    // Applying to a fresh template copies the edited values over.
    editor.applyTo(edited)
    // The working directory left unset in the editor comes back as the project directory.
    assertEquals(dir.toString(), edited.workingDirectory)
    assertEquals(listOf("src/index.ts", "--a", "", true), listOf(edited.filePath, edited.applicationParameters, edited.runtimeParameters, edited.stopOnEntry))
    // The check passes once the script exists under the working directory.
    edited.checkConfiguration()
    // The suggested name is the script's file name.
    assertEquals("index.ts", edited.suggestedName())
    assertEquals(dir.resolve("src/index.ts"), edited.getProgramPath())

    edited.envVariables = EnvironmentVariablesData.create(mapOf("A" to "1"), true)
    // The round trip through XML keeps path, parameters, stop flag and environment variables.
    val element = Element("configuration")
    edited.writeExternal(element)
    val read = run().apply { readExternal(element) }
    assertEquals(listOf("src/index.ts", "--a", true, mapOf("A" to "1")), listOf(read.filePath, read.applicationParameters, read.stopOnEntry, read.envVariables.envs))
  }

  @Test
  fun `check rejects bad working directory and script paths`() {
    Files.writeString(dir.resolve("file.ts"), "")
    val configuration = run().apply { filePath = "file.ts" }
    val badDirectory = BunBundle.message("bun.run.configuration.error.incorrect.workingDirectory.text")
    // With no working directory set, the check fails on the directory first.
    assertEquals(badDirectory, error(configuration))
    assertEquals(badDirectory, error(configuration.apply { workingDirectory = "relative" }))
    // A relative path and a path to a file are refused the same way.
    assertEquals(badDirectory, error(configuration.apply { workingDirectory = dir.resolve("file.ts").toString() }))
    configuration.workingDirectory = dir.toString()
    configuration.checkConfiguration()
    assertEquals(BunBundle.message("bun.run.configuration.error.incorrect.file.path.text"), error(configuration.apply { filePath = "" }))
    configuration.filePath = "missing.ts"
    // A script that does not exist fails the check too.
    assertNotNull(error(configuration))
    ProgramParametersConfigurator.macros["ScriptDir"] = "elsewhere"
    // A path with a macro passes the check even though no such file exists.
    configuration.filePath = "\$ScriptDir\$/missing.ts"
    configuration.checkConfiguration()
  }

  @Test
  fun `producer makes a configuration for a file only when the runtime is Bun`() {
    Files.createDirectories(dir.resolve("src"))
    val script = dir.resolve("src/main.ts").also { Files.writeString(it, "") }
    val psiFile = PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(script)!!)!!
    val context = ConfigurationContext(psiFile)
    // While the project runtime is not Bun the producer makes nothing.
    assertEquals(emptyList<Any>(), context.createConfigurations())

    JSRuntimeConfiguration.getInstance(project).runtimeType = BunRuntimeType
    val configuration = context.createConfigurations().single() as BunRunConfiguration
    // A produced configuration uses the script's directory, its absolute path and its file name.
    assertEquals(listOf(dir.resolve("src").toString(), script.toString(), "main.ts"),
                 listOf(configuration.workingDirectory, configuration.filePath, configuration.name))

    val producer = com.intellij.execution.actions.RunConfigurationProducer.EP_NAME.extensionList.single()
    val relative = run().apply { workingDirectory = dir.toString(); filePath = "src/main.ts" }
    // An existing configuration with a relative path to the same script counts as a match.
    assertSame(relative, producer.findExistingConfiguration(context, listOf(run(), relative)))
    // With a Node.js configuration as the context's original one, a Bun configuration is still
    // produced.
    val nodeContext = ConfigurationContext(psiFile, object : NodeJsRunConfiguration(project, runType, "node") {
      override fun getState(executor: Executor, environment: ExecutionEnvironment) = null
      override fun getConfigurationEditor() = TODO()
    })
    assertEquals(1, nodeContext.createConfigurations().size)
    val otherContext = ConfigurationContext(psiFile, relative)
    // With a Bun configuration as the original nothing new is produced, and no existing match is
    // found.
    assertEquals(emptyList<Any>(), otherContext.createConfigurations())
    assertNull(producer.findExistingConfiguration(otherContext, listOf(relative)))
  }

  @Test
  fun `attach configuration shows the default url as placeholder and accepts only ws urls with a host`() {
    val attach = ConfigurationTypeUtil.findConfigurationType(BunAttachConfigurationType::class.java)
      .createTemplateConfiguration(project) as BunAttachConfiguration
    // The cast lets the editor be reset from and applied to the attach configuration.
    @Suppress("UNCHECKED_CAST") val editor = attach.configurationEditor as SettingsEditor<BunAttachConfiguration>
    editor.resetFrom(attach)
    // Finds the first URL field anywhere in the editor's component tree.
    fun find(c: java.awt.Container): TextFieldWithBrowseButton? =
      c.components.firstNotNullOfOrNull { it as? TextFieldWithBrowseButton ?: (it as? java.awt.Container)?.let(::find) }
    val field = find(editor.component)!!
    assertEquals(listOf("", "ws://localhost:6499"), listOf(field.text, field.emptyText.text))
    // Surrounding spaces are trimmed when applied.
    field.text = " ws://localhost:6500/x "
    editor.applyTo(attach)
    assertEquals("ws://localhost:6500/x", attach.url)
    val message = BunBundle.message("bun.run.configuration.error.incorrect.ws.url")
    for (url in listOf(null, "", "http://localhost:6499", "ws:///path", "not a url"))
      // Null, empty, non-WebSocket, host-less and malformed urls all give the same error; each url
      // is attached to its failure as the message.
      assertEquals(message, assertThrows(RuntimeConfigurationException::class.java) { attach.apply { this.url = url }.checkConfiguration() }.message, "$url")
    // wss with a host passes.
    attach.apply { url = "wss://example.test:6499/x" }.checkConfiguration()
  }

  @Test
  fun `run anything offers bun commands with the Bun icon`() {
    val provider = RunAnythingProvider.EP_NAME.extensionList.single { it.findMatchingValue(SimpleDataContext.getProjectContext(project), "bun install") != null }
    // npm install is not matched.
    assertNull(provider.findMatchingValue(SimpleDataContext.getProjectContext(project), "npm install"))
    assertSame(JavascriptBunIcons.Bun, provider.getIcon("bun install"))
  }
}
