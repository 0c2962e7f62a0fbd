// Stand-in for the host platform: what a file chooser may pick.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private String myTitle = "";
  private String myDescription = "";
  private Condition<? super VirtualFile> myFileFilter = file -> true;

  /**
   * Keeps only whether files and folders may be chosen and ignores the jar and multiple-choice
   * flags, which the host's descriptor stores and honors.
   */
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars, boolean chooseJarsAsFiles,
                               boolean chooseJarContents, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
  }

  public boolean isChooseFiles() {
    return myChooseFiles;
  }

  public boolean isChooseFolders() {
    return myChooseFolders;
  }

  public @NotNull String getTitle() {
    return myTitle;
  }

  public @NotNull String getDescription() {
    return myDescription;
  }

  public @NotNull FileChooserDescriptor withTitle(@NotNull String title) {
    myTitle = title;
    return this;
  }

  public @NotNull FileChooserDescriptor withDescription(@NotNull String description) {
    myDescription = description;
    return this;
  }

  public @NotNull FileChooserDescriptor withFileFilter(@NotNull Condition<? super VirtualFile> filter) {
    myFileFilter = filter;
    return this;
  }

  public boolean isFileSelectable(@NotNull VirtualFile file) {
    return file.isDirectory() ? myChooseFolders : myChooseFiles && myFileFilter.value(file);
  }
}
