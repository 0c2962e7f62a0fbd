// Stand-in for the host platform: a holder of services (the application, a project).
package com.intellij.openapi.components;

import org.jetbrains.annotations.NotNull;

public interface ComponentManager {
  <T> T getService(@NotNull Class<T> serviceClass);
}
