// Stand-in for the host platform: file path helpers.
package com.intellij.openapi.util.io;

import com.intellij.util.PathUtil;
import org.jetbrains.annotations.NotNull;

import java.io.File;

public final class FileUtil {
  public static @NotNull String toSystemIndependentName(@NotNull String path) {
    return PathUtil.toSystemIndependentName(path);
  }

  public static @NotNull String toSystemDependentName(@NotNull String path) {
    return PathUtil.toSystemDependentName(path);
  }

  public static boolean isAbsolute(@NotNull String path) {
    return new File(path).isAbsolute() || path.startsWith("/") || path.matches("^[A-Za-z]:[/\\\\].*");
  }

  public static @NotNull String getNameWithoutExtension(@NotNull String name) {
    int index = name.lastIndexOf('.');
    return index < 0 ? name : name.substring(0, index);
  }

  public static @NotNull String getExtension(@NotNull String name) {
    int index = name.lastIndexOf('.');
    return index < 0 ? "" : name.substring(index + 1);
  }
}
