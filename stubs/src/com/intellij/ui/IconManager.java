// Stand-in for the host platform: checks that an icon resource exists and answers a blank 16x16 icon.
package com.intellij.ui;

import com.intellij.util.ui.EmptyIcon;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  public static @NotNull IconManager getInstance() {
    return INSTANCE;
  }

  public @NotNull Icon getIcon(@NotNull String path, @NotNull ClassLoader classLoader) {
    String resource = path.startsWith("/") ? path.substring(1) : path;
    if (classLoader.getResource(resource) == null) throw new IllegalArgumentException("Icon not found: " + path);
    return EmptyIcon.create(16);
  }

  public @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    return getIcon(path, aClass.getClassLoader());
  }

  /**
   * cacheKey and flags are ignored here, while the platform uses them when loading the icon.
   */
  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, int cacheKey, int flags) {
    return getIcon(path, classLoader);
  }
}
