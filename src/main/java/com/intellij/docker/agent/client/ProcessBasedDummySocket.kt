package com.intellij.docker.agent.client

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** A socket over the streams of the process [processFactory] starts: writes go to its stdin, reads come from its stdout. */
class ProcessBasedDummySocket(processFactory: () -> Process) : Socket() {
  /**
   * The process starts when the socket is constructed, not on connect.
   */
  private val myProcess: Process = processFactory()

  override fun getInputStream(): InputStream = myProcess.inputStream

  override fun getOutputStream(): OutputStream = myProcess.outputStream

  /**
   * Counts as connected exactly while the process is alive.
   */
  override fun isConnected(): Boolean = myProcess.isAlive

  override fun close() {
    myProcess.destroy()
    super.close()
  }
}
