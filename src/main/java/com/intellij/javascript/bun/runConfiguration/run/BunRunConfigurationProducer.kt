/*
 * Creates and recognizes Bun run configurations from an editor context. Both entry points first
 * pass isAcceptable, which admits a context with no earlier configuration or a Node.js one.
 * setupConfigurationFromContext also requires the project's JavaScript runtime to be Bun. It then
 * points the configuration at the selected element's file, with that file's folder as the working
 * directory. isConfigurationFromContext matches by comparing the context file's path with the path
 * the configuration resolves to.
 */
package com.intellij.javascript.bun.runConfiguration.run

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.javascript.bun.settings.BunRuntimeType
import com.intellij.javascript.runtime.settings.JSRuntimeConfiguration
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.io.NioFiles
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.psi.PsiElement
import com.jetbrains.nodejs.run.NodeJsRunConfiguration
import java.nio.file.Path

class BunRunConfigurationProducer : LazyRunConfigurationProducer<BunRunConfiguration>() {
    override fun getConfigurationFactory(): BunRunConfigurationType {
        return ConfigurationTypeUtil.findConfigurationType(BunRunConfigurationType::class.java)
    }

    override fun setupConfigurationFromContext(
        configuration: BunRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>
    ): Boolean {
        if (!isAcceptable(context)) return false
        val file = sourceElement.get()
            ?.containingFile
            ?.virtualFile
            ?: return false

        // The element is non-null here, because a null element already returned false above.
        val project = sourceElement.get()!!.project
        // A file with no parent folder has no working directory to offer, so no configuration is
        // produced.
        val workingDirectory = file.parent ?: return false
        if (JSRuntimeConfiguration.getInstance(project).runtimeType != BunRuntimeType) {
            return false
        }
        configuration.apply {
            this.workingDirectory = workingDirectory.path
            this.filePath = file.path
            setGeneratedName()
        }

        // Widening the source element to its whole file ties the configuration to the file rather
        // than to the element under the caret.
        sourceElement.set(sourceElement.get()!!.containingFile)
        return true
    }

    private fun isAcceptable(context: ConfigurationContext): Boolean {
        // The context is accepted when it carries no original configuration, or when that
        // configuration is a Node.js one.
        return context.getOriginalConfiguration(null).let { configuration ->
            configuration == null || configuration is NodeJsRunConfiguration
        }
    }

    override fun isConfigurationFromContext(
        configuration: BunRunConfiguration,
        context: ConfigurationContext
    ): Boolean {
        if (!isAcceptable(context)) return false
        val file = context.location?.virtualFile
            ?: return false
        // When the configuration resolves to no path, the comparison is against null and the
        // context never matches.
        return file.toNioPath() == configuration.toNioPath()
    }

    // Relative file paths are resolved against the working directory.
    private fun BunRunConfiguration.toNioPath(): Path? {
        // For example, filePath "/p/app.ts" is used as is, and filePath "app.ts" with working
        // directory "/p" gives "/p/app.ts". A relative filePath with an empty working directory,
        // or a null filePath, gives null.
        return when {
            this.filePath
                ?.takeIf { OSAgnosticPathUtil.isAbsolute(it) } != null
            -> NioFiles.toPath(this.filePath!!)
            !this.workingDirectory.isNullOrEmpty() && this.filePath != null
            -> NioFiles.toPath(this.workingDirectory!!)?.resolve(this.filePath!!)
            else -> null
        }
    }
}
