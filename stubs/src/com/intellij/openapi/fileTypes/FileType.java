// Stand-in for the host platform: a file type.
package com.intellij.openapi.fileTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface FileType {
  @NotNull String getName();

  @NotNull String getDescription();

  @NotNull String getDefaultExtension();

  @Nullable Icon getIcon();

  boolean isBinary();

  default boolean isReadOnly() {
    return false;
  }

  default @NotNull String getDisplayName() {
    return getName();
  }
}
