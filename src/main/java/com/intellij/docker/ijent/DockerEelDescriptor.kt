package com.intellij.docker.ijent

import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelMachine

/** A Docker container as a machine: its file system is mounted under `/docker-<id>`. */
data class DockerEelMachine(val containerId: String) : EelMachine {
  override val name: String get() = "Docker $containerId"
}

/** Describes the environment of the container [containerId]. */
data class DockerEelDescriptor(val containerId: String) : EelDescriptor {
  /**
   * A new machine on each call. Data-class equality makes equal container IDs give equal machines.
   */
  override val machine: EelMachine get() = DockerEelMachine(containerId)
}
