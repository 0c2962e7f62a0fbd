/*
 * Application-wide service that remembers, for each provider ID, the set of node content category
 * names shown by default. Both the map and its sets are concurrent, so callers on different
 * threads can share it.
 */
package com.intellij.diagram.settings;

import com.intellij.diagram.DiagramProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.Service;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Diagram settings: which node content categories each provider shows by default.
 */
@Service
public final class DiagramConfiguration {
  private final @NotNull Map<String, Set<String>> myEnabledByDefault = new ConcurrentHashMap<>();

  public static @NotNull DiagramConfiguration getInstance() {
    return ApplicationManager.getApplication().getService(DiagramConfiguration.class);
  }

  public boolean isEnabledByDefault(@NotNull DiagramProvider<?> provider, @NotNull String categoryName) {
    // A provider with no entry yet answers false for every category, and no entry is created for
    // it.
    return myEnabledByDefault.getOrDefault(provider.getID(), Set.of()).contains(categoryName);
  }

  public void setEnabledByDefault(@NotNull DiagramProvider<?> provider, @NotNull String categoryName, boolean enabled) {
    // The set is made once per provider ID, so providers sharing an ID share one set. Disabling a
    // name that is absent does nothing.
    final Set<String> categories = myEnabledByDefault.computeIfAbsent(provider.getID(), __ -> ConcurrentHashMap.newKeySet());
    if (enabled) {
      categories.add(categoryName);
    }
    else {
      categories.remove(categoryName);
    }
  }
}
