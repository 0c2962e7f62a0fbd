// Stand-in for the host platform: path helpers that do not depend on the current OS.
package com.intellij.openapi.util.io

import java.nio.file.InvalidPathException
import java.nio.file.Path

object OSAgnosticPathUtil {
  /** Absolute on any OS: `/a`, `C:\a`, `C:/a` or a UNC path `\\server\share`. */
  @JvmStatic
  fun isAbsolute(path: String): Boolean =
    path.startsWith("/") || path.startsWith("\\\\") || (path.length > 2 && path[0].isLetter() && path[1] == ':' && (path[2] == '/' || path[2] == '\\'))

  /** Replaces a leading `~` with the user's home folder. */
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) System.getProperty("user.home") + path.substring(1) else path
}

object NioFiles {
  /** The path, or null when the string is no valid path on this OS. */
  @JvmStatic
  fun toPath(path: String): Path? = try { Path.of(path) } catch (e: InvalidPathException) { null }
}
