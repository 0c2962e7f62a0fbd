package com.intellij.docker.agent

import java.net.Socket

/** How the agent reaches the Docker daemon. */
sealed interface DockerAgentConfig {
  /** The daemon's API is spoken over sockets made by [socketFactory]. */
  class WithConnectionViaSocket(val socketFactory: () -> Socket) : DockerAgentConfig
}

/** How the docker CLI is pointed at the daemon. */
sealed interface DockerCliConnectionHint

/** The CLI's own default (its current context). */
object DefaultDockerCliConnection : DockerCliConnectionHint
