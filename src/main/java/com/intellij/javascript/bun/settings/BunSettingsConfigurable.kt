/*
 * Builds the Bun settings page: a single text field with a file browser that edits the project's
 * Bun executable path held in BunSettingsService. The field is bound to pathToBunRuntime. That
 * property shows the stored, system-independent path in the system's own form and converts it back
 * on save. The field is validated on each edit and again on apply.
 */
package com.intellij.javascript.bun.settings

import com.intellij.javascript.bun.BunBundle
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.ui.emptyText
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.textFieldWithBrowseButton
import com.intellij.ui.layout.ValidationInfoBuilder
import com.intellij.util.PathUtil
import java.nio.file.Files
import kotlin.io.path.isDirectory

class BunSettingsConfigurable(val project: Project) : BoundSearchableConfigurable(
    BunBundle.message("settings.bun.name"),
    BunBundle.message("settings.bun.name"),
    ID,
),
    Configurable.Beta {
    /**
     * A null stored path reads as an empty field. Writes trim the text first, so "
     * C:\tools\bun.exe " is stored as "C:/tools/bun.exe".
     */
    internal var pathToBunRuntime: String
        get() {
            return BunSettingsService.getService(project).state.bunPath
                .let { PathUtil.toSystemDependentName(it ?: "") }
        }
        set(path) {
            BunSettingsService.getService(project).state.bunPath =
                PathUtil.toSystemIndependentName(path.trim())
        }

    override fun createPanel(): DialogPanel {
        val descriptor = FileChooserDescriptorFactory.singleFile()
            .withTitle(BunBundle.message("settings.bun.select.runtime"))
        // The chooser accepts only files with an "exe" extension or with no extension at all.
        val chooserDescriptor = descriptor.withFileFilter {
            it.extension == "exe" ||
                    it.extension == null
        }
        return panel {
            row(BunBundle.message("settings.bun.path")) {
                textFieldWithBrowseButton(
                    fileChooserDescriptor = chooserDescriptor,
                    project = project
                )
                    .align(Align.FILL)
                    .bindText(this@BunSettingsConfigurable::pathToBunRuntime)
                    .validationOnInput { validateBunPath(this, it) }
                    .validationOnApply { validateBunPath(this, it) }
                    .also {
                        // DEFAULT_BUN_PATH appears as grey hint text while the field is empty; it
                        // is not written to the settings.
                        it.component.emptyText.setText(DEFAULT_BUN_PATH)
                    }
            }
        }
    }

    private fun validateBunPath(
        builder: ValidationInfoBuilder,
        textField: TextFieldWithBrowseButton
    ): ValidationInfo? {
        val value = textField.text
        // Text that Path.of rejects becomes null instead of throwing, and is then reported as a
        // missing file.
        val path = kotlin.runCatching {
            java.nio.file.Path.of(value)
        }.getOrNull()
        return when {
            // An empty value is accepted before any path check, so clearing the field is never an
            // error. Existence is checked before the directory test, so a missing path reports
            // only the first error.
            value.isEmpty() -> null
            path == null || !Files.exists(path) -> builder.error(
                BunBundle.message("settings.bun.file.not.exists.error")
            )
            path.isDirectory() -> builder.error(
                BunBundle.message("settings.bun.file.is.directory.error")
            )
            else -> null
        }
    }

    companion object {
        private const val ID = "settings.bun"
    }
}
