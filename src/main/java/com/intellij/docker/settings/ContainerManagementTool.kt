package com.intellij.docker.settings

/** The container engine a connection manages (Docker, Podman, ...). */
class ContainerManagementTool(val displayName: String)

/**
 * A plain class compares by identity, so this one shared instance stands for Docker.
 */
val dockerTool: ContainerManagementTool = ContainerManagementTool("Docker")
