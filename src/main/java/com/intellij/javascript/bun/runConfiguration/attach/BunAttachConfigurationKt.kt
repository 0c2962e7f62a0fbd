@file:JvmName("BunAttachConfigurationKt")

package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.Url
import com.intellij.util.Urls

private val logger = Logger.getInstance(BunAttachConfiguration::class.java)

/**
 * Returns null instead of throwing for malformed input and logs the cause at info level.
 */
internal fun tryParseUrl(url: String): Url? {
  return try {
    Urls.parse(url, false)
  }
  catch (e: Exception) {
    logger.info("Invalid url: $url", e)
    null
  }
}
