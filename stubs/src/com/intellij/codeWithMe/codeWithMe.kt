// Stand-in for the host platform: ids of the clients of a collaboration session.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The host's own client. */
    val localId: ClientId = ClientId("Host")
  }
}
