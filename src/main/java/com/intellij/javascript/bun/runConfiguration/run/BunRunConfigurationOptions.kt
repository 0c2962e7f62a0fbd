/*
 * Holds the persisted option values of a Bun run configuration, each property delegated to the
 * base class's stored-property helpers.
 */
package com.intellij.javascript.bun.runConfiguration.run

import com.intellij.execution.configurations.LocatableRunConfigurationOptions

class BunRunConfigurationOptions : LocatableRunConfigurationOptions() {
    var program by string()
    var workingDirectory by string()
    var stopOnEntry by property(false)
    var applicationParameters by string()
    var runtimeParameters by string()
}
