// Stand-in for the host platform: a settings page refusing to apply.
package com.intellij.openapi.options;

public class ConfigurationException extends Exception {
  private final String myTitle;

  public ConfigurationException(String message) {
    this(message, "Cannot Save Settings");
  }

  public ConfigurationException(String message, String title) {
    super(message);
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }
}
