// Stand-in for the host platform: where the JavaScript plug-in's bundled resources are.
package com.intellij.lang.javascript.psi.util

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object JSPluginPathManager {
  /** Folder of the installed plug-in: the stand-in's `stubs/plugin` unless `-Dplugin.home` names another; tests may set it. */
  @JvmStatic
  var pluginHome: Path = Path.of(System.getProperty("plugin.home", "stubs/plugin"))

  @JvmStatic
  @Throws(IOException::class)
  fun getPluginResource(aClass: Class<*>, relativePath: String, bundledDirectory: String): Path {
    val file = pluginHome.resolve(bundledDirectory).resolve(relativePath)
    if (!Files.exists(file)) throw IOException("Cannot find $relativePath for ${aClass.name} in ${pluginHome.resolve(bundledDirectory)}")
    return file
  }
}
