// Stand-in for the host platform: run configurations made from the context of an element (editor, project view).
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

/** The element a run is asked for; [originalConfiguration] is the configuration the context was opened with, if any. */
class ConfigurationContext(val psiLocation: PsiElement, private val originalConfiguration: RunConfiguration? = null) {
  val project: Project get() = psiLocation.project
  val location: Location? get() = Location(psiLocation)

  fun getOriginalConfiguration(type: ConfigurationType?): RunConfiguration? =
    originalConfiguration?.takeIf { type == null || it.type == type }

  /** What the registered producers make for this context, as the host offers it in the "Run" menu of the element. */
  fun createConfigurations(): List<RunConfiguration> =
    RunConfigurationProducer.EP_NAME.extensionList.mapNotNull { it.createConfigurationFromContext(this) }
}

abstract class RunConfigurationProducer<T : RunConfiguration> {
  abstract fun getConfigurationFactory(): ConfigurationFactory
  protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean
  abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

  @Suppress("UNCHECKED_CAST")
  fun createConfigurationFromContext(context: ConfigurationContext): T? {
    val configuration = getConfigurationFactory().createTemplateConfiguration(context.project) as T
    return configuration.takeIf { setupConfigurationFromContext(it, context, Ref(context.psiLocation)) }
  }

  /** The first of [configurations] made by this producer's factory that matches [context]. */
  @Suppress("UNCHECKED_CAST")
  fun findExistingConfiguration(context: ConfigurationContext, configurations: List<RunConfiguration>): T? =
    configurations.firstOrNull { it.factory == getConfigurationFactory() && isConfigurationFromContext(it as T, context) } as T?

  companion object {
    val EP_NAME = ExtensionPointName<RunConfigurationProducer<*>>("com.intellij.runConfigurationProducer")
  }
}

abstract class LazyRunConfigurationProducer<T : RunConfiguration> : RunConfigurationProducer<T>()
