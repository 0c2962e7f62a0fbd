// Stand-in for the host platform: configuration types registered in the descriptor (`<configurationType implementation/>`).
package com.intellij.execution.configurations

import com.intellij.openapi.extensions.PluginDescriptor

object ConfigurationTypeUtil {
  val registeredTypes: List<ConfigurationType>
    get() = PluginDescriptor.extensions("com.intellij.configurationType").map { PluginDescriptor.instance(it) as ConfigurationType }

  @JvmStatic
  fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
    registeredTypes.firstNotNullOfOrNull { if (configurationTypeClass.isInstance(it)) configurationTypeClass.cast(it) else null }
    ?: error("Configuration type $configurationTypeClass is not registered")

  @JvmStatic
  fun findConfigurationType(id: String): ConfigurationType? = registeredTypes.firstOrNull { it.id == id }
}

/** Options of a run configuration; stored by [writeOptions]. */
open class LocatableRunConfigurationOptions : com.intellij.openapi.components.BaseState()

interface RefactoringListenerProvider {
  fun getRefactoringElementListener(element: com.intellij.psi.PsiElement?): com.intellij.refactoring.listeners.RefactoringElementListener?
}

private fun optionProperties(options: com.intellij.openapi.components.BaseState) =
  options::class.members.filterIsInstance<kotlin.reflect.KMutableProperty1<Any, Any?>>().filter { it.setter.visibility == kotlin.reflect.KVisibility.PUBLIC }

internal fun writeOptions(options: com.intellij.openapi.components.BaseState, element: org.jdom.Element) {
  for (property in optionProperties(options)) {
    val value = property.get(options) ?: continue
    element.addContent(org.jdom.Element("option").setAttribute("name", property.name).setAttribute("value", value.toString()))
  }
}

internal fun readOptions(options: com.intellij.openapi.components.BaseState, element: org.jdom.Element) {
  val values = element.getChildren("option").map { it as org.jdom.Element }.associate { it.getAttributeValue("name") to it.getAttributeValue("value") }
  for (property in optionProperties(options)) {
    val value = values[property.name] ?: continue
    // Only Boolean and Int are converted here. A property of any other type, such as an enum or a
    // list that the host's state serialization reads, is handed the raw string.
    property.set(options, when (property.returnType.classifier) {
      Boolean::class -> value.toBoolean()
      Int::class -> value.toInt()
      else -> value
    })
  }
}
