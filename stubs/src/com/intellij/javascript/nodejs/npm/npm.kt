// Stand-in for the host platform: the project's package manager.
package com.intellij.javascript.nodejs.npm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class NpmManager(private val project: Project) {
  /** The package manager the project uses; npm unless set. */
  var packageManager: String = "npm"

  val npmInstallPresentableText: String
    get() = "$packageManager install"

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NpmManager = project.service()
  }
}
