// Stand-in for the host platform: opening pages in the browser.
package com.intellij.ide

import com.intellij.openapi.project.Project
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.net.URI

object BrowserUtil {
  @JvmStatic
  fun browse(url: String, project: Project? = null) {
    if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Desktop.getDesktop().browse(URI(url))
    }
    else {
      println("Open in browser: $url")
    }
  }
}
