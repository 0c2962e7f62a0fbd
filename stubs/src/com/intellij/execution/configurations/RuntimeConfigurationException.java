// Stand-in for the host platform: a run configuration that does not check out.
package com.intellij.execution.configurations;

import com.intellij.openapi.options.ConfigurationException;

public class RuntimeConfigurationException extends ConfigurationException {
  public RuntimeConfigurationException(String message) {
    super(message, "Run Configuration Error");
  }

  public RuntimeConfigurationException(String message, String title) {
    super(message, title);
  }
}
