// Stand-in for the host platform: sessions of the clients of a project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

class ClientProjectSession(val project: Project, val clientId: ClientId)

object ClientSessionsManager {
  /** Only the host's own session exists here: no guest ever joins. */
  @JvmStatic
  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
    if (clientId == ClientId.localId) ClientProjectSession(project, clientId) else null
}
