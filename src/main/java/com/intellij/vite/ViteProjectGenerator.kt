/*
 * Generates a Vite project by running the `create-vite` package through npx. Its wizard panel lets
 * the user pick a template and whether to use that template's TypeScript variant. When
 * `getSettings` is called, the peer's combo box and checkbox store their values in the Settings
 * under `TEMPLATE` and `IS_TYPESCRIPT`. `generatorArgs` later reads those values back to build the
 * command-line arguments. Once the project is indexed, an npm run configuration for the `dev`
 * script is created.
 */
package com.intellij.vite

import com.intellij.execution.filters.Filter
import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.javascript.CreateRunConfigurationUtil
import com.intellij.javascript.nodejs.packages.NodePackageUtil
import com.intellij.lang.javascript.boilerplate.NpmPackageProjectGenerator
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentEntry
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.PathUtil
import com.intellij.util.ui.SwingHelper
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The same name is used both as the package name and as the npx command descriptor.
 */
private const val PACKAGE_NAME = "create-vite"

/**
 * These keys carry the peer's choices through Settings to `generatorArgs`.
 */
internal val IS_TYPESCRIPT: Key<Boolean> = Key.create("vite.is.typescript")
internal val TEMPLATE: Key<String> = Key.create("vite.template")

/**
 * The first entry is both the preselected item in the combo box and the fallback in
 * `generatorArgs` when no template was stored.
 */
internal val TEMPLATES = listOf(
  "vanilla",
  "react",
  "vue",
  "svelte",
  "preact",
  "lit"
)

class ViteProjectGenerator : NpmPackageProjectGenerator() {
  inner class ViteProjectGeneratorPeer : NpmPackageGeneratorPeer(this@ViteProjectGenerator) {
    /**
     * Both fields are assigned only in `createPanel`, so every other peer method that touches them
     * must run after it.
     */
    private lateinit var template: ComboBox<String>
    private lateinit var isTypeScript: JBCheckBox
    override fun createPanel(): JPanel {
      val panel = super.createPanel()
      template = ComboBox<String>()
      isTypeScript = JBCheckBox(ViteBundle.message("vite.project.generator.use.ts.template"))
      panel.add(createLabeledComponent(ViteBundle.message("vite.project.generator.template"), template))
      panel.add(isTypeScript)
      // Fills the combo box with `TEMPLATES` and selects the first one.
      updateTemplates()
      return panel
    }

    private fun updateTemplates() {
      SwingHelper.updateItems(template, TEMPLATES, TEMPLATES.first())
    }

    /**
     * Puts the same two components into the settings step, under the same template label.
     */
    override fun addExtraFields(settingsStep: SettingsStep) {
      settingsStep.addSettingsField(ViteBundle.message("vite.project.generator.template"), template)
      settingsStep.addSettingsComponent(isTypeScript)
    }

    private fun createLabeledComponent(text: String, comp: JComponent): LabeledComponent<JComponent> {
      return LabeledComponent.create(comp, text).apply {
        setLabelLocation(BorderLayout.WEST)
      }
    }

    override fun getSettings(): Settings = super.getSettings().apply {
      // A selection that is not a String is stored as null, which `generatorArgs` then replaces
      // with the first template.
      putUserData(TEMPLATE, template.selectedItem as? String)
      putUserData(IS_TYPESCRIPT, isTypeScript.isSelected)
    }

    /**
     * The React settings customizer calls this to preselect a template after switching the wizard
     * to Vite.
     */
    fun setTemplate(template: String) {
      this.template.selectedItem = template
    }

    /**
     * A missing template is reported on the combo box before the superclass checks run.
     */
    override fun validate(): ValidationInfo? {
      if (template.selectedItem == null) {
        return ValidationInfo(ViteBundle.message("vite.project.generator.template.error"), template)
      }
      return super.validate()
    }
  }

  override fun getId(): String = "Vite"

  override fun getName(): String = ViteBundle.message("vite.project.generator.name")

  override fun packageName(): String = PACKAGE_NAME

  override fun presentablePackageName(): String {
    return ViteBundle.message("vite.project.generator.presentable.package.name")
  }

  override fun getIcon(): Icon {
    return VitejsIcons.Vite
  }

  override fun getDescription(): String {
    return ViteBundle.message("vite.project.generator.description")
  }

  override fun filters(project: Project, baseDir: VirtualFile): Array<Filter> {
    return emptyArray()
  }

  override fun customizeModule(baseDir: VirtualFile, entry: ContentEntry?) {
  }

  override fun getNpxCommands() = listOf(NpxPackageDescriptor.NpxCommand(PACKAGE_NAME, PACKAGE_NAME))

  override fun createPeer(): ProjectGeneratorPeer<Settings> = ViteProjectGeneratorPeer()

  // Because `generateInTemp` is always true, the first argument is always the directory's own
  // name. For example, template "vue" with TypeScript on gives [name, "--template", "vue-ts",
  // "--immediate", "false"].
  override fun generatorArgs(project: Project, dir: VirtualFile, settings: Settings): Array<String> {
    @Suppress("NAME_SHADOWING")
    val dir = if (generateInTemp()) {
      dir.name
    }
    else {
      "."
    }

    // Settings without stored choices fall back to the first template and plain JavaScript.
    val template = settings.getUserData(TEMPLATE) ?: TEMPLATES.first()
    val isTypeScript = settings.getUserData(IS_TYPESCRIPT) ?: false
    return arrayOf(dir, "--template", if (isTypeScript) "$template-ts" else template, "--immediate", "false")
  }

  // The directory name must be a valid npm package name; that error takes precedence over the
  // superclass's path checks.
  override fun validateProjectPath(path: String): String? {
    val dirName = PathUtil.getFileName(path)
    return NodePackageUtil.validateNpmPackageName(dirName) ?: super.validateProjectPath(path)
  }

  @Suppress("SameReturnValue")
  override fun generateInTemp(): Boolean = true

  // The superclass step runs first, and then an npm run configuration for the `dev` script is
  // added.
  override fun onGettingSmartAfterProjectGeneration(project: Project, baseDir: VirtualFile) {
    super.onGettingSmartAfterProjectGeneration(project, baseDir)
    CreateRunConfigurationUtil.npmConfiguration(project, "dev")
  }

}
