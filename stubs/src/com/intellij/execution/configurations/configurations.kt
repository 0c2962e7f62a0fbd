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
