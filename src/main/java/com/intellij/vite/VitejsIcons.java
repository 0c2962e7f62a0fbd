/*
 * Holds a Vite icon loaded once, at class initialization, from an SVG resource through the
 * platform IconManager.
 */
package com.intellij.vite;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class VitejsIcons {
  @NotNull
  public static final Icon Vite = load("icons/vite.svg", 1440165151, 2);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    // The resource path resolves against this class's own class loader.
    return IconManager.getInstance().loadRasterizedIcon(path, VitejsIcons.class.getClassLoader(), cacheKey, flags);
  }
}
