/*
 * Represents one configured Docker remote server as a runtime node and manages its connection
 * lifecycle. connectIfNeeded lazily builds a supervisor coroutine scope and an agent, connects the
 * agent, then creates a DockerRuntimesManager, marks the status Connected, starts a periodic
 * health check, publishes onConnected on the application message bus and forwards agent events to
 * the same topic. The periodic check pings the engine, tears down the agent and manager when the
 * ping fails, and runs the connect steps again when isConnected() is false. disconnectImpl stops
 * the check, disposes the agent and manager, then cancels and drops the scope so a later connect
 * starts from fresh objects. A non-null myRuntimesManager is what connectIfNeeded and
 * getManagerOrThrowError treat as connected.
 */
package com.intellij.docker.runtimes

import com.github.dockerjava.api.model.PruneType
import com.intellij.docker.DockerAgentConnector
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerRuntimesManager
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.DockerServerStatus
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.events.DockerEvent
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerParentRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.settings.DockerConnectionsListConfigurable
import com.intellij.docker.ui.utils.expand
import com.intellij.docker.ui.utils.select
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.platform.util.coroutines.childScope
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.util.concurrency.SynchronizedClearableLazy
import com.intellij.util.io.await
import com.intellij.util.io.computeDetached
import com.intellij.util.messages.Topic
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.ApiStatus

class DockerServerRuntime(
  val server: RemoteServer<DockerCloudConfiguration>,
  project: Project,
) : DockerRuntime(project),
    DockerServerRuntimePresentationInterface,
    DockerParentRuntimePresentationInterface {

  /**
   * Listeners are called synchronously on the application message bus; only onDockerEvent has to
   * be implemented, the other two default to doing nothing.
   */
  interface DockerServerListener {
    fun onConnected(docker: DockerServerRuntime) {

    }

    fun onDockerEvent(docker: DockerServerRuntime, event: DockerEvent)

    fun onDisconnect(docker: DockerServerRuntime) {
    }
  }

  companion object {
    @JvmField
    val EVENTS_TOPIC: Topic<DockerServerListener> = Topic(
      DockerServerListener::class.java
    )

    private fun fireServerConnected(serverRuntime: DockerServerRuntime) {
      ApplicationManager.getApplication().messageBus.syncPublisher(EVENTS_TOPIC).onConnected(serverRuntime)
    }

    private fun fireServerDisconnected(serverRuntime: DockerServerRuntime) {
      ApplicationManager.getApplication().messageBus.syncPublisher(EVENTS_TOPIC).onDisconnect(serverRuntime)
    }

    /**
     * Runs after every successful connect or reconnect, so each new manager's agent gets its own
     * listener that tags events with this runtime.
     */
    private fun attachEventListenerFor(manager: DockerRuntimesManager, serverRuntime: DockerServerRuntime) {
      manager.context.agent.attachEventListener { event ->
        ApplicationManager.getApplication().messageBus.syncPublisher(EVENTS_TOPIC).onDockerEvent(serverRuntime, event)
      }
    }
  }

  /**
   * Supervisor scope, so one failing child such as the check job does not cancel its siblings;
   * disconnectImpl drops it, and the next access creates a new scope.
   */
  private val myScope = SynchronizedClearableLazy {
    DockerMainCoroutineScopeHolder.getInstance().createChildScope(supervisor = true)
  }

  /**
   * Reading agent also initializes myScope if needed; disposeAgentAndManager drops this value so
   * the next access creates a new agent.
   */
  private val myAgent = SynchronizedClearableLazy {
    DockerAgent.createInstance(myScope.value.childScope("Docker server agent scope: ${server.name}", supervisor = true))
  }

  val agent: DockerAgent
    get() = myAgent.value

  override val uniqueId: UUID = server.uniqueId

  val configuration: DockerCloudConfiguration = server.configuration

  private var myPeriodicalCheckJob: Job? = null

  /**
   * Stays null until the first connect attempt, then holds the latest attempt's outcome: the agent
   * on success, or the exception on failure.
   */
  private val myAgentConnectionsFlow = MutableStateFlow<Result<DockerAgent>?>(null)

  @ApiStatus.Experimental
  val agentConnectionsFlow: StateFlow<Result<DockerAgent>?> = myAgentConnectionsFlow.asStateFlow()

  override fun getDetailsProvider(): DockerRuntimeDetailsProvider = DockerRuntimeDetailsProvider.NO_DETAILS

  override fun getPresentableName(): String = server.name

  override val serviceViewContributor: DockerRuntimeServiceViewContributor by lazy { serviceViewContributorOf(this, project) }

  /**
   * Throws while not connected; see getManagerOrThrowError.
   */
  val runtimesManager: DockerRuntimesManager
    get() =
      getManagerOrThrowError()

  internal val context: DockerRuntimeContext
    get() = getManagerOrThrowError().context

  /**
   * Set only after the agent has connected, and cleared by disposeAgentAndManager.
   */
  private var myRuntimesManager: DockerRuntimesManager? = null

  /**
   * Starts as NotConnected, which differs from the Disconnected status that disconnectImpl sets
   * later.
   */
  init {
    runtimeStatusState.value = DockerServerStatus.NotConnected
    BackendDockerRuntimeRegistry.getInstance(project).registerRuntime(this)
  }

  /**
   * Prunes every PruneType in declaration order; if one command throws, the remaining types are
   * not pruned.
   */
  override suspend fun prune() {
    for (type in PruneType.entries) {
      agent.dockerClient.pruneCmd(type).execOnIO()
    }
  }

  fun editConfiguration() {
    ShowSettingsUtil.getInstance().editConfigurable(project, DockerConnectionsListConfigurable(project, server))
  }

  fun deleteConnection() {
    RemoteServersManager.getInstance().removeServer(server)
  }

  fun navigateToImages() {
    // Goes through context, so this throws when the server is not connected instead of doing
    // nothing.
    val imagesGroup = context.runtimesManager.runtimeGroups.firstOrNull { it is DockerGroupRuntime.ImagesGroup }
    if (imagesGroup != null) {
      select(imagesGroup)
    }
  }

  /**
   * Blocks the calling thread, cancellably, and returns an empty list while no manager exists.
   */
  override fun getChildren(): List<DockerRuntimePresentationInterface> = runBlockingCancellable {
    myRuntimesManager?.getRuntimes() ?: emptyList()
  }

  override fun dispose() {
    super.dispose()
    runBlocking {
      disconnectImpl()
    }
  }

  /**
   * The check job is cancelled first so it cannot reconnect or tear things down while the agent,
   * manager and scope are being disposed here.
   */
  internal suspend fun disconnectImpl() {
    myPeriodicalCheckJob?.cancel()
    myPeriodicalCheckJob = null
    disposeAgentAndManager()
    myScope.valueIfInitialized?.cancel()
    myScope.drop()
    fireServerDisconnected(this)
    runtimeStatusState.value = DockerServerStatus.Disconnected
    DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on server runtime ($presentableName) is disconnected $this" }
  }

  /**
   * Records the wish to be connected in the configuration before asking the project-level manager,
   * then waits for the connection and expands the node.
   */
  suspend fun connect() {
    configuration.connected = true
    val runtime = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server)

    runtime.await().expand()
  }

  suspend fun disconnect() {
    configuration.connected = false
    DockerServerRuntimesManager.getInstance(project).disconnect(server)
  }

  /**
   * Returns an already completed Deferred when a manager exists; otherwise the connection runs
   * asynchronously in myScope and the Deferred completes with this runtime.
   */
  @Synchronized
  @ApiStatus.Internal
  fun connectIfNeeded(): Deferred<DockerServerRuntime> {
    if (myRuntimesManager != null) {
      return CompletableDeferred(this)
    }

    return myScope.value.async {
      runtimeStatusState.value = DockerServerStatus.Connecting
      DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on server runtime ($presentableName) status changed to connecting ${this@DockerServerRuntime}" }

      // On failure the status becomes Error and the exception is rethrown, so the Deferred
      // completes exceptionally and no manager is created.
      runCatching {
        connectAndNotify()
      }.onFailure {
        runtimeStatusState.value = DockerServerStatus.Error(it)
        DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on server runtime ($presentableName) status changed to error ${this@DockerServerRuntime}" }
        throw it
      }

      val runtimesManager = DockerRuntimesManager.createInstance(this@DockerServerRuntime, project, myScope.value)
      runtimeStatusState.value = DockerServerStatus.Connected
      myRuntimesManager = runtimesManager
      DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on server runtime ($presentableName) status changed to connected ${this@DockerServerRuntime}" }
      // startPeriodicalCheckJob does nothing if a job already exists, so repeated connects do not
      // start a second loop.
      startPeriodicalCheckJob()
      fireServerConnected(this@DockerServerRuntime)
      attachEventListenerFor(runtimesManager, this@DockerServerRuntime)
      this@DockerServerRuntime
    }
  }

  /**
   * safeCatching turns the connect into a Result, which is published on myAgentConnectionsFlow
   * (mapped to the agent on success) before getOrThrow rethrows any failure to the caller.
   */
  private suspend fun connectAndNotify() = safeCatching {
    DockerAgentConnector(configuration, agent).connect()
    Unit
  }.also {
    myAgentConnectionsFlow.emit(it.map { agent })
  }.getOrThrow()

  private fun startPeriodicalCheckJob() {
    if (myPeriodicalCheckJob == null) {
      myPeriodicalCheckJob = myScope.value.launch {
        while (isActive) {
          // The setting is read on every iteration, so a change takes effect on the next loop
          // without restarting the job; the value is passed to delay in milliseconds.
          val delayBetweenCheck = AdvancedSettings.getInt("docker.periodical.check.delay").toLong()
          if (delayBetweenCheck == 0L) {
            continue
          }

          // The ping runs only when connected; otherwise this block succeeds with Unit and the
          // onSuccess branch below attempts to reconnect.
          val pingResult = runCatching {
            if (isConnected()) {
              // ping Docker engine in order NOT to reconnect if DockerEngine is down
              context.agent.dockerClient.pingCmd().execOnIO()
            }
          }

          // Repeats the connect steps of connectIfNeeded and also expands the node; a failure sets
          // Error status and the next iteration tries again.
          pingResult.onSuccess {
            if (!isConnected()) {
              runCatching {
                connectAndNotify()
                val runtimesManager = DockerRuntimesManager.createInstance(this@DockerServerRuntime, project, myScope.value)
                runtimeStatusState.value = DockerServerStatus.Connected
                myRuntimesManager = runtimesManager
                DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on server runtime ($presentableName) reconnect" }
                this@DockerServerRuntime.expand()
                fireServerConnected(this@DockerServerRuntime)
                attachEventListenerFor(runtimesManager, this@DockerServerRuntime)
              }.onFailure {
                runtimeStatusState.value = DockerServerStatus.Error(it)
                DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on ($presentableName) periodical check error: $it" }
              }
            }
          }.onFailure {
            // Cancellation of this job, for example by disconnectImpl, ends the loop instead of
            // being reported as a server error.
            if (it is CancellationException) {
              return@launch
            }

            // A failed ping tears down the agent and manager but keeps the scope and this job
            // alive, unlike disconnectImpl.
            runtimeStatusState.value = DockerServerStatus.Error(it)
            disposeAgentAndManager()
            fireServerDisconnected(this@DockerServerRuntime)
            DockerMainServiceViewContributor.refresh(serviceViewContributor) { "refresh on ($presentableName) periodical check error $it" }
          }

          delay(delayBetweenCheck)
        }
      }
    }
  }


  /**
   * The agent is disconnected on a detached coroutine with a 500 ms limit, and runInterruptible
   * lets that limit interrupt a blocking disconnect; the manager is disposed afterwards whether or
   * not the agent finished in time.
   */
  private suspend fun disposeAgentAndManager() {
    computeDetached {
      withTimeoutOrNull(500L) {
        runInterruptible {
          myAgent.valueIfInitialized?.disconnect()
          myAgent.drop()
        }
      }
    }

    myRuntimesManager?.let { Disposer.dispose(it) }
    myRuntimesManager = null
  }

  /**
   * When no manager exists, a stored Error status rethrows its original reason; any other status
   * produces an IllegalStateException that names the server.
   */
  private fun getManagerOrThrowError(): DockerRuntimesManager {
    myRuntimesManager?.let { return it }

    val status = runtimeStatusState.value
    if (status is DockerServerStatus.Error) {
      throw status.reason
    }

    throw IllegalStateException("${server.name} is in a not connected state.")
  }
}
