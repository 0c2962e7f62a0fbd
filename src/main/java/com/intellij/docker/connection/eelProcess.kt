package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.platform.eel.EelApi

/** Starts `docker system dial-stdio` through [eelApi]: the process's stdin and stdout carry the daemon's API. */
suspend fun eelProcess(eelApi: EelApi, config: DockerCloudConfiguration): Process =
  eelApi.exec.spawnProcess(config.dockerExecutable(), listOf("system", "dial-stdio"))
