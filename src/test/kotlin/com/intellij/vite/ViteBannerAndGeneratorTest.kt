/*
 * Tests Vite support in three areas: the editor banner over Vite config files, the Vite project
 * generator, and the notice that steers the React generator to Vite. Files are written under the
 * temp dir and then looked up through the local file system. A banner comes from the first
 * notification provider that returns data for a file, applied to a text editor unless another
 * editor is passed. RecordingStep stands in for a wizard settings step and keeps every labelled
 * field and extra component the generator UI adds. Tests use it to reach the template combo box
 * and the TypeScript checkbox, set them, and then ask the generator for its arguments.
 */
package com.intellij.vite

import com.intellij.icons.AllIcons
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.javascript.CreateRunConfigurationUtil
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator
import com.intellij.lang.javascript.ui.ProjectGeneratorSettingsCustomizer
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectTemplatesFactory
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkEvent

class ViteBannerAndGeneratorTest {
  @TempDir
  lateinit var dir: Path

  private val project by lazy { Project("p", dir) }

  /**
   * Creates the parent folders and writes the text to disk before the lookup, so the file can be
   * found; an existing file is overwritten.
   */
  private fun file(path: String, text: String = ""): VirtualFile =
    dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
      .let { LocalFileSystem.getInstance().findFileByNioFile(it)!! }

  private val textEditor = object : TextEditor {
    override val editor = Editor(Document(""))
  }

  /**
   * Providers are asked in extension order and the first non-null answer is used. A null result
   * means no provider offered a banner for the file.
   */
  private fun banner(file: VirtualFile, editor: FileEditor = textEditor) =
    EditorNotificationProvider.EP_NAME.extensionList.firstNotNullOfOrNull { it.collectNotificationData(project, file) }
      ?.apply(editor) as EditorNotificationPanel?

  private class RecordingStep(private val wizardContext: WizardContext?) : SettingsStep {
    // Keeps insertion order; a second field with the same label replaces the first.
    val fields = LinkedHashMap<String, JComponent>()
    val components = ArrayList<JComponent>()
    override fun getContext() = wizardContext
    override fun addSettingsField(label: String, field: JComponent) {
      fields[label] = field
    }
    override fun addSettingsComponent(component: JComponent) {
      components += component
    }
  }

  /**
   * Rebuilt on every access. single fails if no generator, or more than one, has the id "Vite".
   */
  private val generator
    get() = ProjectTemplatesFactory.EP_NAME.extensionList.flatMap { it.createTemplates(null).toList() }
      .filterIsInstance<NpmPackageProjectGenerator>().single { it.getId() == "Vite" }

  @Test
  fun `banner offers installing vite when no package json declares it`() {
    file("package.json", """{"devDependencies": {"react": "^19"}}""")
    val panel = banner(file("vite.config.ts"))!!
    assertEquals(EditorNotificationPanel.Status.Warning, panel.status)
    assertSame(VitejsIcons.Vite, panel.label.icon)
    assertEquals(ViteBundle.message("vite.editor.notification.missing.package.error"), panel.label.text)
    // Two install links and a help link with empty text, which the next lines show is an icon
    // link.
    assertEquals(listOf("Install vite", "Install vite as devDependency", ""), panel.links.map { it.text })
    val help = panel.links.last()
    assertTrue(help.iconIsLink)
    assertSame(AllIcons.General.ContextHelp, help.icon)
    assertEquals(ViteBundle.message("vite.editor.notification.missing.package.error.help", "Host IDE", "npm install"), help.toolTipText)
  }

  @Test
  fun `banner offers npm update when a package json upwards declares vite, fixes only in a text editor`() {
    file("package.json", """{"devDependencies": {"vite": "^8"}}""")
    file("app/package.json", """{"name": "app"}""")
    val config = file("app/vite.config.mjs")
    // The nearest package.json (app) lacks vite, but a package.json above it declares it. So the
    // banner offers npm update instead of an install.
    assertEquals(listOf("Run 'npm update'", ""), banner(config)!!.links.map { it.text })
    // With an editor that is not a TextEditor, only the help link remains.
    assertEquals(listOf(""), banner(config, object : FileEditor {})!!.links.map { it.text })
  }

  @Test
  fun `no banner for other files or when vite is installed`() {
    assertNull(banner(file("webpack.config.js")))
    // Once node_modules/vite exists at the root, even a Vite config file in a subfolder gets no
    // banner.
    file("node_modules/vite/package.json", """{"name": "vite"}""")
    assertNull(banner(file("app/vite.config.js")))
  }

  @Test
  fun `vite generator takes a template and TypeScript flag and passes them to create-vite`() {
    val generator = generator
    assertEquals(listOf("Vite", "create-vite"), listOf(generator.getName(), generator.packageName()))
    assertEquals(listOf("create-vite"), generator.getNpxCommands().map { it.packageName })
    val peer = generator.createPeer()
    val step = RecordingStep(null)
    peer.buildUI(step)
    val template = step.fields.getValue(ViteBundle.message("vite.project.generator.template")) as JComboBox<*>
    assertEquals(listOf("vanilla", "react", "vue", "svelte", "preact", "lit"), (0 until template.itemCount).map { template.getItemAt(it) })
    assertEquals("vanilla", template.selectedItem)
    val typeScript = step.components.single() as JCheckBox

    // Clearing the template makes validation fail with the template error. Picking react with
    // TypeScript checked clears the error.
    template.selectedItem = null
    assertEquals(ViteBundle.message("vite.project.generator.template.error"), peer.validate()?.message)
    template.selectedItem = "react"
    typeScript.isSelected = true
    assertNull(peer.validate())
    val target = file("my-app/x").parent!!
    // The folder name comes first. With TypeScript checked, "-ts" is appended to the template, so
    // react becomes react-ts. Index 2 below is that template argument.
    assertArrayEquals(arrayOf("my-app", "--template", "react-ts", "--immediate", "false"), generator.generatorArgs(project, target, peer.getSettings()))
    typeScript.isSelected = false
    assertEquals("react", generator.generatorArgs(project, target, peer.getSettings())[2])

    // After generation, the dev npm script is stored in the project's user data.
    generator.onGettingSmartAfterProjectGeneration(project, target)
    assertEquals(listOf("dev"), project.getUserData(CreateRunConfigurationUtil.NPM_SCRIPTS))
  }

  @Test
  fun `project folder must be an npm package name before the inherited checks`() {
    // The folder name is checked as an npm package name before the inherited path checks. MyApp
    // gets the capital-letters message, a space fails, and a path that is an existing file ends
    // with "is a file".
    assertEquals("Package name cannot contain capital letters", generator.validateProjectPath(dir.resolve("MyApp").toString()))
    assertNotNull(generator.validateProjectPath(dir.resolve("my app").toString()))
    assertNull(generator.validateProjectPath(dir.resolve("my-app").toString()))
    assertTrue(generator.validateProjectPath(file("app-file").path)!!.endsWith("is a file"))
  }

  @Test
  fun `react generator notice switches the wizard to vite with react preselected`() {
    val customizer = ProjectGeneratorSettingsCustomizer.EP_NAME.extensionList.single { it.isApplicable("React") }
    assertFalse(customizer.isApplicable("Vite"))
    val context = WizardContext()
    val step = RecordingStep(context)
    customizer.addExtraFields(step)
    val notice = step.components.single() as JEditorPane
    assertTrue(notice.text.contains("create.react.app.warning.deprecated"))
    // Activating a link whose description is "vite" sends the wizard to the Vite page. It also
    // hands over a peer whose template is already react.
    notice.hyperlinkListeners.forEach { it.hyperlinkUpdate(HyperlinkEvent(notice, HyperlinkEvent.EventType.ACTIVATED, null, "vite")) }
    assertEquals("NPW.Vite", context.requestedPlace)
    val peer = context.requestedPeer as ViteProjectGenerator.ViteProjectGeneratorPeer
    assertEquals("react", peer.generator.generatorArgs(project, file("a/x").parent!!, peer.getSettings())[2])

    // Without a wizard context, the notice's links open in the browser instead.
    val plain = RecordingStep(null)
    customizer.addExtraFields(plain)
    assertTrue((plain.components.single() as JEditorPane).hyperlinkListeners.any { it === BrowserHyperlinkListener.INSTANCE })
  }
}
