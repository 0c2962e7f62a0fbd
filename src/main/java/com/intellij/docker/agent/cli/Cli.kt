/*
 * Runs a process to its end and collects its exit code and output lines, failing on a non-zero
 * exit.
 */
package com.intellij.docker.agent.cli

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

/** Runs docker CLI processes. */
object Cli {
  class Result(val exitCode: Int, val stdOut: List<String>, val stdErr: List<String>)

  class ExitCodeException(val result: Result) :
    Exception("Exit code ${result.exitCode}: ${result.stdErr.joinToString("\n")}")

  /** Waits for [process]; a non-zero exit code fails with [ExitCodeException]. */
  suspend fun run(process: Process): Result = coroutineScope {
    try {
      // Closing stdin first tells a process that waits for input that none is coming.
      process.outputStream.close()
      // Stderr is drained in parallel with stdout, so neither pipe fills up and blocks the
      // process.
      val stdErr = async(Dispatchers.IO) { process.errorStream.bufferedReader().readLines() }
      val stdOut = runInterruptible(Dispatchers.IO) { process.inputStream.bufferedReader().readLines() }
      val result = Result(runInterruptible(Dispatchers.IO) { process.waitFor() }, stdOut, stdErr.await())
      if (result.exitCode != 0) throw ExitCodeException(result)
      result
    }
    finally {
      // This runs even on failure or cancellation, so the process never outlives the call.
      process.destroy()
    }
  }
}
