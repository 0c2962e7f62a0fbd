// Stand-in for the host platform: the product's external resource URLs.
package com.intellij.platform.ide.customization

import com.intellij.util.Url
import com.intellij.util.Urls
import java.net.URLEncoder

class ExternalProductResourceUrls {
  /**
   * Builds the bug report page URL for a description; unset unless the product configures one
   * (system property `ide.bug.report.url`, the description is appended encoded).
   */
  var bugReportUrl: ((description: String) -> Url)? = System.getProperty("ide.bug.report.url")?.let { base ->
    { description -> Urls.newFromEncoded(base + URLEncoder.encode(description, Charsets.UTF_8)) }
  }

  companion object {
    private val instance = ExternalProductResourceUrls()

    @JvmStatic
    fun getInstance(): ExternalProductResourceUrls = instance
  }
}
