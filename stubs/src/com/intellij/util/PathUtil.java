// Stand-in for the host platform: path strings.
package com.intellij.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class PathUtil {
  @Contract("null -> null; !null -> !null")
  public static String toSystemIndependentName(@Nullable String path) {
    return path == null ? null : path.replace('\\', '/');
  }

  @Contract("null -> null; !null -> !null")
  public static String toSystemDependentName(@Nullable String path) {
    return path == null ? null : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
  }

  public static @NotNull String getFileName(@NotNull String path) {
    String independent = toSystemIndependentName(path);
    int end = independent.endsWith("/") && independent.length() > 1 ? independent.length() - 1 : independent.length();
    return independent.substring(independent.lastIndexOf('/', end - 1) + 1, end);
  }

  public static @Nullable String getParentPath(@NotNull String path) {
    String independent = toSystemIndependentName(path);
    int index = independent.lastIndexOf('/');
    return index < 0 ? "" : index == 0 ? "/" : independent.substring(0, index);
  }

  public static @Nullable String getFileExtension(@NotNull String name) {
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }
}
