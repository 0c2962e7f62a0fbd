// Stand-in for the host platform: process output.
package com.intellij.execution.process

import java.io.File
import java.util.concurrent.CompletableFuture

class ProcessOutput(val stdout: String, val stderr: String, val exitCode: Int)

/** Runs [command] in [workDir] to its end, capturing both streams. */
fun captureOutput(command: List<String>, workDir: File): ProcessOutput {
  val process = ProcessBuilder(command).directory(workDir).start()
  process.outputStream.close()
  val err = CompletableFuture.supplyAsync { process.errorStream.readAllBytes().decodeToString() }
  val out = process.inputStream.readAllBytes().decodeToString()
  return ProcessOutput(out, err.get(), process.waitFor())
}
