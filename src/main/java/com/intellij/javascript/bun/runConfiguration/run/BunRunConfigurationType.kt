/*
 * Registers the Bun run configuration type with its id, localized name and description, and an
 * icon loaded on first use. Templates are new BunRunConfiguration objects for the project, and the
 * options saved for them are of class BunRunConfigurationOptions.
 */
package com.intellij.javascript.bun.runConfiguration.run

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.javascript.bun.BunBundle
import com.intellij.javascript.bun.JavascriptBunIcons
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

/**
 * "BunRunConfiguration" is the type id that saved configurations of this type refer to.
 */
class BunRunConfigurationType : SimpleConfigurationType(
    "BunRunConfiguration",
    BunBundle.message("bun.run.configuration.name"),
    BunBundle.message("bun.run.configuration.description"),
    NotNullLazyValue.createValue { JavascriptBunIcons.Bun },
) {
    override fun createTemplateConfiguration(
        project: Project
    ): RunConfiguration = BunRunConfiguration(
        project,
        this,
        configurationTypeDescription
    )

    override fun getOptionsClass(): Class<out BaseState> {
        return BunRunConfigurationOptions::class.java
    }

    override fun getHelpTopic(): String {
        return "Bun"
    }
}
