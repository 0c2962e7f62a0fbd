/*
 * Deploys an agent into a Docker container by opening a shell inside it, and caches one session
 * per container so callers can share it. The companion keeps a map from container id to a lazily
 * created session in the server configuration's cache, and replaces an entry only when its
 * finished session has stopped running. Each instance answers the base strategy's questions:
 * label, target platform taken from the container image, a `/bin/sh` exec process, the connection
 * kind, and exit-code handling. Its path mapping works by streaming a local file into the
 * container through `dd`.
 */
package com.intellij.docker.ijent

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentImage
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.terminal.pipe.executeWithTtyInfoIfPossible
import com.intellij.docker.i18n.DockerBundle
import com.intellij.execution.processTools.getBareExecutionResult
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.ijent.IjentPosixApi
import com.intellij.platform.ijent.IjentSession
import com.intellij.platform.ijent.TcpConnectionInfo
import com.intellij.platform.ijent.spi.IjentConnectionStrategy
import com.intellij.platform.ijent.spi.IjentDeployingOverShellProcessStrategy
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.util.SuspendingLazy
import com.intellij.util.suspendingLazy
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.ApiStatus

/**
 * 1. creates shell process
 * 2. copies corresponding ijent binary to the container
 * 3. executes ijent binary inside the container
 */
@ApiStatus.Experimental
class DockerIjentDeployingStrategy
/**
 * Create DockerIjentDeployingOverShellProcessStrategy.
 *
 * @param server                Remote server.
 * @param container             Docker container, where [IjentPosixApi] will run.
 * @param ijentProcessScope     Coroutine scope, where *-ijent process will run.
 * @param ijentLabel            Unique ijent label, it is reasonable to use container id as a unique identifier
 * @param tcpConnectionInfo     if not null, then Ijent will communicate through TCP. Check the [usage of TCP][IjentConnectionStrategy].
 */
  (
  private val server: RemoteServer<DockerCloudConfiguration>,
  ijentProcessScope: CoroutineScope,
  private val ijentLabel: String,
  private val container: DockerAgentContainer,
  private val tcpConnectionInfo: TcpConnectionInfo? = null,
) : IjentDeployingOverShellProcessStrategy(ijentProcessScope) {
  companion object {
    private val logger: Logger = Logger.getInstance(DockerIjentDeployingStrategy::class.java)

    /**
     * Builds the descriptor with `createEelDescriptor` from the same container, then delegates.
     */
    suspend fun getOrCreateIjentApi(
      container: DockerAgentContainer,
      connection: RemoteServer<DockerCloudConfiguration>,
    ): IjentPosixApi = getOrCreateIjentApi(container,
                                           connection,
                                           createEelDescriptor(container))

    /**
     * The container is already known, so the supplier lambda just returns it; it is only invoked
     * if a new session must be created.
     */
    suspend fun getOrCreateIjentApi(
      container: DockerAgentContainer,
      connection: RemoteServer<DockerCloudConfiguration>,
      descriptor: EelDescriptor,
    ): IjentPosixApi = getOrCreateIjentApi(connection, descriptor, container.agent, container.containerId) { container }

    /**
     * Looks up or creates the session for `containerId`, then returns the API instance for
     * `descriptor` from that session; `container` is called only when a new lazy entry is started.
     */
    internal suspend fun getOrCreateIjentApi(
      connection: RemoteServer<DockerCloudConfiguration>,
      descriptor: EelDescriptor,
      agent: DockerAgent,
      containerId: String,
      container: suspend () -> DockerAgentContainer,
    ): IjentPosixApi {
      // The mutex serialises the first creation of the per-configuration map;
      // `putUserDataIfAbsent` returns whichever map won if another holder stored one meanwhile.
      val cache = ijentApiMutex.withLock {
        val cacheHolder = connection.configuration.cache
        cacheHolder.getUserData(ijentResourceKey) ?: cacheHolder.putUserDataIfAbsent(ijentResourceKey, ConcurrentHashMap())
      }
      // `compute` is atomic per key, and the lambda never returns null, so the `!!` cannot fail;
      // session creation itself is deferred until `getValue` below, outside the map lock.
      val lazy = cache.compute(containerId) { _, cachedValue ->
        // an initialized session is reused only while it is still running
        val validCachedValue = when {
          cachedValue == null -> null
          // If `getInitialized` throws, `runCatching` yields null and the entry is treated as
          // stale and replaced.
          cachedValue.isInitialized -> {
            val ijentSession = runCatching { @Suppress("UNCHECKED_CAST") (cachedValue.getInitialized() as IjentSession<IjentPosixApi>) }.getOrNull()
            if (ijentSession?.isRunning == true) cachedValue else null
          }
          else -> cachedValue
        }
        // A still-uninitialised entry is kept, so concurrent callers await the same in-flight
        // creation; a new one runs in the agent's scope.
        validCachedValue ?: agent.scope.suspendingLazy {
          createIjentSession(container(), connection)
        }
      }!!
      // Suspends until the shared session exists; any creation failure surfaces here to every
      // waiting caller.
      return lazy.getValue().getIjentInstance(descriptor)
    }

    private val ijentApiMutex = Mutex()
    private val ijentResourceKey = Key<ConcurrentHashMap<String, SuspendingLazy<IjentSession<IjentPosixApi>>>>("ijentResourceKey")
    /**
     * Missing os or arch is passed as an empty string; a null lookup result falls back to Linux
     * x86_64 with a warning, and any non-Linux platform throws.
     */
    private fun getTargetPlatform(image: DockerAgentImage): EelPlatform.Linux {
      return when (val platform = EelPlatform.getFor(image.os ?: "", image.arch ?: "")) {
        is EelPlatform.Linux -> platform
        null -> EelPlatform.Linux(EelPlatform.Arch.X86_64).also { x86_64 ->
          logger.warn("Cannot find target platform for os: ${image.os}, arch: ${image.arch}. Use $x86_64")
        }
        else -> throw UnsupportedOperationException("Not supported architecture: $platform")
      }
    }
  }

  override fun getIjentLabel(): String = ijentLabel

  // Paths are not translated: the file is copied and the returned container path is used instead.
  override suspend fun mapPath(path: Path): String? {
    return copyFileUsingDD(path)
  }

  // Computed at most once per strategy: lists the agent's images and picks the one whose id
  // matches the container's image id, failing if none does.
  private val targetPlatform: SuspendingLazy<EelPlatform.Linux> = ijentProcessScope.suspendingLazy {
    val images = container.agent.obtainImages().getOrThrow()
    val image = images.firstOrNull { image -> image.imageId == container.imageId } ?: error("Cannot find container image. Container id: ${container.containerId}, image id: ${container.imageId}")
    getTargetPlatform(image)
  }

  // Wraps the lookup so a progress message is shown when terminal output is available.
  override suspend fun getTargetPlatform(): EelPlatform.Linux = executeWithTtyInfoIfPossible(DockerBundle.message("Ijent.computing.target.platform")) {
    targetPlatform.getValue()
  }

  // Runs with `user` left null, so the exec uses the container's default user.
  override suspend fun createShellProcess(): Process = execInContainer(listOf("/bin/sh"))

  override suspend fun getConnectionStrategy(): IjentConnectionStrategy = tcpConnectionInfo?.let { IjentConnectionStrategy.Tcp(it) }
                                                                          ?: IjentConnectionStrategy.Default

  // Example: exit code 137 and the container stops within 5 seconds gives true; if it is still
  // running after 5 seconds, the timeout yields null and the base rule decides. Exit code 0 goes
  // straight to the base rule.
  override suspend fun isExpectedProcessExit(exitCode: Int): Boolean {
    if (exitCode != 0) {
      // give the container some time to stop so that the process can be considered finished
      withTimeoutOrNull(5.seconds) {
        container.waitForExit().asDeferred().await()
      }?.let { return true }
    }
    return super.isExpectedProcessExit(exitCode)
  }

  // Writes the file to `/tmp/ijent_` plus a 32-character hex string from a dash-free UUID, so
  // repeated copies do not collide; the whole file is read into memory first.
  private suspend fun copyFileUsingDD(file: Path): String? {
    val randomString = UUID.randomUUID().toString().replace("-", "")
    val ijentPath = "/tmp/ijent_"
    val result = ijentPath + randomString

    val bytes = Files.readAllBytes(file)

    val (processExecutionResult, writeOutcome) = executeWithTtyInfoIfPossible(DockerBundle.message("Ijent.copying.remote.agent.binary")) {
      val blockSize = "2M"
      // `dd` reads the bytes from stdin and writes them in 2M blocks; it runs as user `0`.
      val process = execInContainer(listOf("dd", "of=$result", "bs=$blockSize"), "0")
      val out = process.outputStream
      val messagesPrinter = DockerMessagesPrinter.getMessagesPrinter(coroutineContext)
      val pipe = if (messagesPrinter != null) DockerTerminalPipe.WithTty.asPipe(messagesPrinter) else null
      // Closing the stream through `use` ends stdin so `dd` can finish; write errors are captured
      // rather than thrown so the process result is still collected.
      val writeResult = withContext(Dispatchers.IO) {
        runCatching {
          out.use { stream ->
            stream.write(bytes)
          }
        }
      }
      // Waits for `dd` to exit and gathers its exit code and stderr.
      process.getBareExecutionResult() to writeResult
    }
    // The exit code is checked before the write outcome, so `dd`'s own stderr is reported when
    // both fail.
    if (processExecutionResult.exitCode != 0) {
      throw IOException("Cannot copy ijent binary to container ${container.containerId}. Error: ${String(processExecutionResult.stdErr, Charsets.UTF_8)}")
    }
    writeOutcome.onFailure {
      throw IOException("Cannot copy ijent binary to container ${container.containerId}. Error: ${it.localizedMessage}", it)
    }
    return result
  }

  // Every exec in this class goes through the agent's docker CLI facade against this container id.
  private suspend fun execInContainer(command: List<String>, user: String? = null): Process =
    container
      .agent
      .cliFacade
      .docker()
      .execInContainer(container.containerId, command,
                       user = user).process
}
