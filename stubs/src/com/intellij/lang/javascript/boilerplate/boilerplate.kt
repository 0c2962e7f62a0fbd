// Stand-in for the host platform: project generators built on npm packages.
package com.intellij.lang.javascript.boilerplate

import com.intellij.execution.ExecutionException
import com.intellij.execution.filters.Filter
import com.intellij.execution.process.captureOutput
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.lang.javascript.ui.ProjectGeneratorSettingsCustomizer
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.platform.ProjectTemplate
import com.intellij.platform.ProjectTemplatesFactory
import java.io.File
import java.nio.file.Files
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

class NpxPackageDescriptor {
  class NpxCommand(val packageName: String, val command: String)
}

abstract class NpmPackageProjectGenerator : ProjectTemplate {
  class Settings : UserDataHolderBase()

  open class NpmPackageGeneratorPeer(val generator: NpmPackageProjectGenerator) : ProjectGeneratorPeer<Settings> {
    private val component by lazy { createPanel() }

    open fun createPanel(): JPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    override fun getComponent(): JComponent = component

    open fun addExtraFields(settingsStep: SettingsStep) {}

    override fun buildUI(settingsStep: SettingsStep) {
      getComponent()
      addExtraFields(settingsStep)
      ProjectGeneratorSettingsCustomizer.EP_NAME.extensionList
        .filter { it.isApplicable(generator.getName()) }
        .forEach { it.addExtraFields(settingsStep) }
    }

    /**
     * Each call gives a new, empty Settings; the host's peer returns settings filled from its
     * fields, such as the Node interpreter and the package.
     */
    override fun getSettings(): Settings = Settings()

    override fun validate(): ValidationInfo? = null
  }

  abstract fun getId(): String
  abstract fun packageName(): String
  abstract fun presentablePackageName(): String
  abstract fun filters(project: Project, baseDir: VirtualFile): Array<Filter>
  abstract fun customizeModule(baseDir: VirtualFile, entry: ContentEntry?)
  abstract fun getNpxCommands(): List<NpxPackageDescriptor.NpxCommand>
  abstract fun createPeer(): ProjectGeneratorPeer<Settings>
  abstract fun generatorArgs(project: Project, dir: VirtualFile, settings: Settings): Array<String>
  open fun generateInTemp(): Boolean = false
  open fun onGettingSmartAfterProjectGeneration(project: Project, baseDir: VirtualFile) {}

  /** The reason the project cannot be created at [path], or null. */
  open fun validateProjectPath(path: String): String? = if (File(path).isFile) "$path is a file" else null

  /** Runs the package through npx (in a temporary folder, then moved, when [generateInTemp]). */
  @Throws(ExecutionException::class)
  fun generateProject(project: Project, baseDir: VirtualFile, settings: Settings) {
    val npx = getNpxCommands().first()
    val workDir = if (generateInTemp()) Files.createTempDirectory("npx").toFile() else File(baseDir.path)
    val command = listOf("npx", "--yes", "--package", npx.packageName, npx.command) + generatorArgs(project, baseDir, settings)
    // This runs npx directly and waits, printing its output only afterwards; the host runs the
    // generator in a console shown to the user, with the filters from filters().
    val output = captureOutput(command, workDir)
    println(output.stdout)
    if (output.exitCode != 0) throw ExecutionException("${command.joinToString(" ")}: ${output.stderr}")
    if (generateInTemp()) {
      File(workDir, baseDir.name).copyRecursively(File(baseDir.path), overwrite = true)
      workDir.deleteRecursively()
    }
    onGettingSmartAfterProjectGeneration(project, baseDir)
  }
}

abstract class JavaScriptNewTemplatesFactoryBase : ProjectTemplatesFactory()
