// Stand-in for the host platform: paths into WSL distributions seen from Windows (\\wsl$\Distro\... or \\wsl.localhost\Distro\...).
package com.intellij.execution.wsl

class WslPath(val distributionId: String, val linuxPath: String) {
  companion object {
    private val UNC = Regex("""^[\\/]{2}(wsl\$|wsl\.localhost)[\\/]([^\\/]+)(.*)$""", RegexOption.IGNORE_CASE)

    fun isWslUncPath(path: String): Boolean = parseWindowsUncPath(path) != null

    fun parseWindowsUncPath(path: String?): WslPath? {
      val m = UNC.find(path ?: return null) ?: return null
      return WslPath(m.groupValues[2], m.groupValues[3].replace('\\', '/').ifEmpty { "/" })
    }
  }
}
