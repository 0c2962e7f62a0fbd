package com.intellij.javascript.bun.runConfiguration.attach

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class BunAttachConfigurationOptions : LocatableRunConfigurationOptions() {
  /**
   * Stored URL string; null until the user sets one.
   */
  var url by string()
}
