// Stand-in for the host platform: macro expansion and parameter parsing of run configurations.
package com.intellij.execution.util

import com.intellij.openapi.project.Project

object ProgramParametersConfigurator {
  /** Macro values by name (`$Name$`); the host fills them from its macro providers, tests and the start may set them. */
  val macros: MutableMap<String, String> = mutableMapOf("UserHome" to System.getProperty("user.home"))

  fun expandMacros(text: String, project: Project? = null): String =
    Regex("\\$(\\w+)\\$").replace(text) { m ->
      (if (m.groupValues[1] == "ProjectFileDir") project?.basePath else macros[m.groupValues[1]]) ?: m.value
    }

  /** Expands macros and splits into parameters at unquoted white space, dropping the quotes. */
  fun expandMacrosAndParseParameters(parameters: String?): List<String> {
    val result = mutableListOf<String>()
    val current = StringBuilder()
    var quoted = false
    var started = false
    for (c in expandMacros(parameters ?: "")) {
      when {
        c == '"' -> { quoted = !quoted; started = true }
        c.isWhitespace() && !quoted -> { if (started) result += current.toString(); current.clear(); started = false }
        else -> { current.append(c); started = true }
      }
    }
    if (started) result += current.toString()
    return result
  }
}

object ProgramParametersUtil {
  fun expandPathAndMacros(path: String?, module: Any?, project: Project): String? =
    path?.let { ProgramParametersConfigurator.expandMacros(it, project) }
}

object ScriptFileUtil {
  /** The local file system path of a script given as a path or a `file://` URL. */
  fun getLocalFilePath(path: String?): String = (path ?: "").removePrefix("file://")
}
