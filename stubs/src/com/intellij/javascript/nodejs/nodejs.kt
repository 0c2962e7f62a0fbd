// Stand-in for the host platform: package.json contents.
package com.intellij.javascript.nodejs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

class PackageJsonData private constructor(private val dependencies: Set<String>) {
  fun isDependencyOfAnyType(name: String): Boolean = name in dependencies

  companion object {
    private val SECTIONS = listOf("dependencies", "devDependencies", "peerDependencies", "optionalDependencies")

    @JvmStatic
    fun getOrCreate(packageJson: VirtualFile): PackageJsonData {
      // This parses the file anew on each call; the host caches the parsed data per file.
      val root = runCatching { JsonParser.parseString(Files.readString(Path.of(packageJson.path))) as? JsonObject }.getOrNull()
      return PackageJsonData(SECTIONS.flatMapTo(HashSet()) { (root?.get(it) as? JsonObject)?.keySet().orEmpty() })
    }
  }
}
