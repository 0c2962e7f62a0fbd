// Stand-in for the host platform: environment variables of a run configuration and the state that starts nothing.
package com.intellij.execution.configuration

import com.intellij.execution.configurations.RunProfileState
import org.jdom.Element
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

class EmptyRunProfileState private constructor() : RunProfileState {
  companion object {
    @JvmField val INSTANCE = EmptyRunProfileState()
  }
}

/** Stored as `<envs><env name="" value=""/></envs>` with a `pass-parent-envs` attribute when it differs from [DEFAULT]. */
data class EnvironmentVariablesData(val envs: Map<String, String>, val isPassParentEnvs: Boolean) {
  fun writeExternalNoDefault(parent: Element) {
    if (this == DEFAULT) return
    val envsElement = Element("envs")
    envs.forEach { (name, value) -> envsElement.addContent(Element("env").setAttribute("name", name).setAttribute("value", value)) }
    parent.addContent(envsElement)
    if (!isPassParentEnvs) parent.setAttribute("pass-parent-envs", "false")
  }

  companion object {
    @JvmField val DEFAULT = EnvironmentVariablesData(emptyMap(), true)

    fun create(envs: Map<String, String>, passParentEnvs: Boolean) = EnvironmentVariablesData(LinkedHashMap(envs), passParentEnvs)

    fun readExternal(parent: Element): EnvironmentVariablesData {
      val envs = linkedMapOf<String, String>()
      parent.getChild("envs")?.getChildren("env")?.forEach {
        val env = it as Element
        envs[env.getAttributeValue("name") ?: return@forEach] = env.getAttributeValue("value") ?: ""
      }
      return create(envs, parent.getAttributeValue("pass-parent-envs") != "false")
    }
  }
}

/** A labelled field holding the variables as `NAME=value;NAME2=value2`. */
class EnvironmentVariablesComponent : JPanel(BorderLayout()) {
  private val label = JLabel("Environment variables:")
  val textField = JTextField()
  /**
   * Only setEnvData changes this flag. The host's component lets the user switch it with an
   * include-system-variables checkbox in its dialog, but this panel has no control for it.
   */
  private var passParentEnvs = true

  init {
    add(label, BorderLayout.NORTH)
    add(textField, BorderLayout.CENTER)
  }

  fun setLabelLocation(location: String) {
    remove(label)
    add(label, location)
  }

  fun setEnvData(data: EnvironmentVariablesData) {
    passParentEnvs = data.isPassParentEnvs
    textField.text = data.envs.entries.joinToString(";") { "${it.key}=${it.value}" }
  }

  fun getEnvData(): EnvironmentVariablesData = EnvironmentVariablesData.create(
    textField.text.split(';').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }, passParentEnvs)
}
