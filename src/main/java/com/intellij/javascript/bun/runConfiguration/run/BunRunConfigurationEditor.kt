/*
 * Edits a Bun run configuration through a Swing form built with the Kotlin UI DSL. createEditor
 * builds the form once, caches it in panel and assigns the lateinit fields as each row is built.
 * resetEditorFrom copies configuration values into those fields, and applyEditorTo copies them
 * back. Both of them need createEditor to have run first, because reading an unassigned lateinit
 * field throws. Paths are shown with system-dependent separators and stored with
 * system-independent ones.
 */
package com.intellij.javascript.bun.runConfiguration.run

import com.intellij.execution.configuration.EnvironmentVariablesComponent
import com.intellij.execution.ui.CommonProgramParametersPanel
import com.intellij.javascript.bun.BunBundle
import com.intellij.lang.javascript.buildTools.base.JsbtUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextComponentAccessor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.RawCommandLineEditor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.fields.ExtendableTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel as dslPanel
import com.intellij.util.PathUtil
import com.intellij.webcore.ui.PathShortener
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextField

class BunRunConfigurationEditor(private val project: Project) : SettingsEditor<BunRunConfiguration>() {
    private lateinit var workingDirectory: TextFieldWithBrowseButton
    private lateinit var pathToFile: TextFieldWithBrowseButton
    private lateinit var applicationParameters: RawCommandLineEditor
    private lateinit var runtimeParameters: RawCommandLineEditor
    private lateinit var stopOnEntry: JBCheckBox
    private lateinit var envVariables: EnvironmentVariablesComponent

    private var panel: JPanel? = null

    override fun resetEditorFrom(configuration: BunRunConfiguration) {
        // If no working directory is set, the project base path is used instead, and then an empty
        // string. A new configuration therefore opens showing the project root.
        val basePath = configuration.workingDirectory ?: configuration.project.basePath ?: ""
        workingDirectory.text = PathUtil.toSystemDependentName(basePath)
        pathToFile.text = PathUtil.toSystemDependentName(configuration.filePath)
        applicationParameters.text = configuration.applicationParameters
        runtimeParameters.text = configuration.runtimeParameters
        stopOnEntry.isSelected = configuration.stopOnEntry
        envVariables.setEnvData(configuration.envVariables)
    }

    override fun applyEditorTo(configuration: BunRunConfiguration) {
        // The field text goes through the PathShortener that createWorkingDirectory enabled on it
        // before separators are normalized for storage.
        configuration.workingDirectory =
                PathUtil.toSystemIndependentName(PathShortener.getAbsolutePath(workingDirectory.textField))
        // The user home is expanded before separators are normalized. An entry that starts with
        // the home directory therefore gets stored as a full path.
        configuration.filePath =
                PathUtil.toSystemIndependentName(PathShortener.getTextWithExpandedUserHome(pathToFile.textField))
        configuration.applicationParameters = applicationParameters.text
        configuration.runtimeParameters = runtimeParameters.text
        configuration.stopOnEntry = stopOnEntry.isSelected
        configuration.envVariables = envVariables.getEnvData()
    }

    override fun createEditor(): JComponent {
        // The cached panel is returned on later calls, so the fields are created and assigned only
        // once per editor.
        panel?.let { return it }
        panel = dslPanel {
            row(BunBundle.message("bun.working.directory.label")) {
                // This row must come before the script-file row, because createPathToFile takes
                // this field's text field as the base for path shortening.
                workingDirectory = createWorkingDirectory(project)
                cell(workingDirectory).align(Align.FILL)
            }
            row(BunBundle.message("bun.script.file.label")) {
                pathToFile = createPathToFile(project, workingDirectory.textField)
                // The cast assumes the browse field's inner text field is an ExtendableTextField,
                // which addMacroSupport needs in order to attach its macro extension.
                CommonProgramParametersPanel.addMacroSupport(pathToFile.textField as ExtendableTextField)
                cell(pathToFile).align(Align.FILL)
            }
            row(BunBundle.message("bun.application.parameters.label")) {
                applicationParameters = RawCommandLineEditor()
                CommonProgramParametersPanel.addMacroSupport(applicationParameters.editorField as ExtendableTextField)
                // The parameter editors get the default font instead of the editor's own font.
                JsbtUtil.resetFontToDefault(applicationParameters)
                cell(applicationParameters).align(Align.FILL)
            }
            row(BunBundle.message("bun.runtime.parameters.label")) {
                runtimeParameters = RawCommandLineEditor()
                CommonProgramParametersPanel.addMacroSupport(runtimeParameters.editorField as ExtendableTextField)
                JsbtUtil.resetFontToDefault(runtimeParameters)
                cell(runtimeParameters).align(Align.FILL)
            }
            row() {
                envVariables = EnvironmentVariablesComponent()
                envVariables.setLabelLocation(BorderLayout.WEST)
                cell(envVariables).align(Align.FILL)
            }
            row() {
                // component unwraps the JBCheckBox from the DSL cell so that reset and apply can
                // read and set isSelected.
                stopOnEntry = checkBox(BunBundle.message("bun.stop.on.entry.label")).align(Align.FILL).component
            }
        }
        // The cast is needed because panel is a nullable var. It was assigned just above.
        return panel as JPanel
    }

    private fun createWorkingDirectory(project: Project): TextFieldWithBrowseButton {
        val workingDir = TextFieldWithBrowseButton()
        val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
        // One single-folder descriptor serves both the browse dialog and the completion installed
        // below.
        workingDir.addBrowseFolderListener(project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
        PathShortener.enablePathShortening(workingDir.textField, null)
        // The editor itself is passed as the parent disposable, so the completion's lifetime is
        // tied to this editor.
        FileChooserFactory.getInstance().installFileCompletion(workingDir.textField, descriptor, false, this)
        return workingDir
    }

    private fun createPathToFile(project: Project, workingDir: JTextField): TextFieldWithBrowseButton {
        val descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
        val pathToFile = TextFieldWithBrowseButton()
        // Shortening is relative to the working-directory field, so the script path can be shown
        // relative to it.
        PathShortener.enablePathShortening(pathToFile.textField, workingDir)
        pathToFile.addBrowseFolderListener(project, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT)
        return pathToFile
    }
}
