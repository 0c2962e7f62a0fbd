// Stand-in for the host platform: a configured remote server.
package com.intellij.remoteServer.configuration

class RemoteServer<C>(val name: String, val configuration: C)
