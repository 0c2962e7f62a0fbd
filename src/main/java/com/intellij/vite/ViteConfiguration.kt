package com.intellij.vite

import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfiguration
import com.intellij.lang.javascript.buildTools.bundler.WebBundlerConfigurationMode

/**
 * The Vite bundler configuration state.
 *
 * @param path The location of the Vite configuration file.
 * @param mode The configuration mode.
 */
class ViteConfiguration(
  path: String? = null,
  mode: WebBundlerConfigurationMode? = null,
) : WebBundlerConfiguration(path, mode)
