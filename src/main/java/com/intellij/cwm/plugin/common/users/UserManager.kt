package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

/** Users of the collaboration session of a project. */
class UserManager {
  /** Users following another one: follower to the user followed. */
  val followers: ViewableMap<ClientId, ClientId> = ViewableMap()

  /** Whether the collaboration session is on. */
  val sessionEnabled: Property<Boolean> = Property(false)

  /**
   * Each project has its own manager, the project's service, with its own followers and session
   * flag.
   */
  companion object {
    @JvmStatic
    fun getInstance(project: Project): UserManager = project.service()
  }
}
