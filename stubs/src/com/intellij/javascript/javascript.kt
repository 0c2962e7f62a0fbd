// Stand-in for the host platform: run configurations made for new projects.
package com.intellij.javascript

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

object CreateRunConfigurationUtil {
  /** The scripts of the npm run configurations added to a project. */
  @JvmField
  val NPM_SCRIPTS = Key.create<MutableList<String>>("npm.run.configuration.scripts")

  @JvmStatic
  fun npmConfiguration(project: Project, scriptName: String) {
    val scripts = project.getUserData(NPM_SCRIPTS) ?: ArrayList<String>().also { project.putUserData(NPM_SCRIPTS, it) }
    scripts += scriptName
    println("Run configuration added: npm run $scriptName")
  }
}
