// Stand-in for the host platform: the JavaScript runtime framework (Node.js, Bun, ...).
package com.intellij.javascript.runtime

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project

interface JSRuntimeType {
  val id: String
  val displayName: String
}

interface JSRuntimeProvider {
  val runtimeType: JSRuntimeType

  fun createSettingsConfigurable(project: Project): Configurable?
}
