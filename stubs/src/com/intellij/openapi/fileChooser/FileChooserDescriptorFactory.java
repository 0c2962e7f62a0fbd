// Stand-in for the host platform.
package com.intellij.openapi.fileChooser;

import org.jetbrains.annotations.NotNull;

public final class FileChooserDescriptorFactory {
  public static @NotNull FileChooserDescriptor singleFile() {
    return new FileChooserDescriptor(true, false, false, false, false, false);
  }

  public static @NotNull FileChooserDescriptor singleDir() {
    return new FileChooserDescriptor(false, true, false, false, false, false);
  }

  public static @NotNull FileChooserDescriptor createSingleFileDescriptor() {
    return singleFile();
  }

  public static @NotNull FileChooserDescriptor createSingleFileNoJarsDescriptor() {
    return singleFile();
  }

  public static @NotNull FileChooserDescriptor createSingleFolderDescriptor() {
    return singleDir();
  }
}
