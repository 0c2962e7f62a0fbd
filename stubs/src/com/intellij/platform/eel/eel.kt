// Stand-in for the host platform: environments (this machine, containers, ...) and their APIs.
package com.intellij.platform.eel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

interface EelMachine {
  val name: String
}

interface EelDescriptor {
  val machine: EelMachine

  suspend fun toEelApi(): EelApi = EelApi(this)
}

class EelPath(val descriptor: EelDescriptor, val path: String)

class EelApi(val descriptor: EelDescriptor) {
  val exec: EelExecApi = EelExecApi()
}

/** Starts processes; no remote environment is reached here, so they start on this machine. */
class EelExecApi {
  suspend fun spawnProcess(exe: String, args: List<String>): Process =
    withContext(Dispatchers.IO) { ProcessBuilder(listOf(exe) + args).start() }
}
