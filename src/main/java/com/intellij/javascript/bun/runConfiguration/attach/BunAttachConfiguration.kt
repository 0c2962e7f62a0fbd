/*
 * Defines a run configuration that only stores a WebSocket URL to attach to. Running it yields an
 * empty profile state, editing it opens the attach editor, and the url property reads and writes
 * the stored options. Validation parses the URL with tryParseUrl and rejects it unless the scheme
 * is ws or wss and an authority is present.
 */
@file:JvmName("BunAttachConfigurationKt")

package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.execution.Executor
import com.intellij.execution.configuration.EmptyRunProfileState
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.javascript.bun.BunBundle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.util.Url
import com.intellij.util.Urls

class BunAttachConfiguration(
  project: Project,
  factory: ConfigurationFactory,
  name: String,
) : LocatableConfigurationBase<BunAttachConfigurationOptions>(project, factory, name) {

  override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState {
    return EmptyRunProfileState.INSTANCE
  }

  override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> {
    return BunAttachConfigurationEditor()
  }

  var url by options::url

  override fun getOptions(): BunAttachConfigurationOptions = super.getOptions() as BunAttachConfigurationOptions

  override fun checkConfiguration() {
    val rawUrl = url
    val url = rawUrl?.let { tryParseUrl(it) }
    if (url == null
        || (url.scheme != "ws" && url.scheme != "wss")
        || url.authority.isNullOrEmpty()
    ) {
      throw RuntimeConfigurationError(BunBundle.message("bun.run.configuration.error.incorrect.ws.url"))
    }
  }
}

private val logger = Logger.getInstance(BunAttachConfiguration::class.java)

/**
 * A parse that throws is logged at info level and turned into null, so checkConfiguration treats
 * it like a missing URL.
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
