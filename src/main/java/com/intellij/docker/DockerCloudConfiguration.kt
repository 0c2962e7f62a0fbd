package com.intellij.docker

import com.intellij.docker.connection.DOCKER_COMPOSE_DEFAULT_EXECUTABLE
import com.intellij.docker.connection.DOCKER_DEFAULT_EXECUTABLE
import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/** A local path shown inside containers under [virtualPath]. */
data class DockerPathMapping(val localPath: String, val virtualPath: String)

/** The settings of one Docker connection. */
class DockerCloudConfiguration {
  var apiUrl: String = ""
  var certificatesPath: String? = null
  var customConfiguratorId: String? = null
  var contributedData: MutableMap<String, Any?> = mutableMapOf()
  var pathMappings: List<DockerPathMapping> = emptyList()

  /** Set by the user; empty means the located or default docker executable. */
  var dockerExecutablePath: String = ""

  /** The path of the project the connection is configured from; not stored. */
  @Transient
  var contextPath: Path? = null

  /** Binary name to the path the configurator located it at, filled by [updateBinaryPaths]. */
  val locatedBinaries: MutableMap<String, String> = ConcurrentHashMap()

  /**
   * The user's path wins, then the path the configurator located, then the default executable
   * name.
   */
  fun dockerExecutable(): String =
    dockerExecutablePath.ifEmpty { locatedBinaries[DOCKER_DEFAULT_EXECUTABLE] ?: DOCKER_DEFAULT_EXECUTABLE }

  /**
   * After clearing, the next updateBinaryPaths locates every binary again.
   */
  fun dropCache() {
    locatedBinaries.clear()
  }

  /** A configuration without a configurator is visible everywhere; else where its configurator applies. */
  fun isVisibleInProject(project: Project?): Boolean {
    // With no configurator ID the connection is visible everywhere. An ID that matches no
    // configurator hides it everywhere.
    val configurator = DockerConnectionConfigurator.findById(customConfiguratorId ?: return true) ?: return false
    // A null project, or one without a file path, passes null to isApplicableTo.
    return configurator.isApplicableTo(project?.projectFilePath?.let(Path::of))
  }
}

/** Locates the docker and docker-compose binaries with the configuration's configurator, once per cache. */
suspend fun updateBinaryPaths(config: DockerCloudConfiguration) {
  // With no configurator, or an ID that finds none, nothing is located and locatedBinaries stays
  // as it is.
  val configurator = config.customConfiguratorId?.let(DockerConnectionConfigurator::findById) ?: return
  for (name in listOf(DOCKER_DEFAULT_EXECUTABLE, DOCKER_COMPOSE_DEFAULT_EXECUTABLE)) {
    if (name !in config.locatedBinaries) {
      // A binary that is not found stays unrecorded, so the next call tries to locate it again.
      configurator.commandLocator(config, name)?.let { config.locatedBinaries[name] = it }
    }
  }
}
