// Stand-in for the host platform: a file of the local file system, on java.nio.file.Path.
package com.intellij.openapi.vfs;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class VirtualFile extends UserDataHolderBase {
  private final Path myPath;

  public VirtualFile(@NotNull Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public @NotNull String getName() {
    Path name = myPath.getFileName();
    return name == null ? myPath.toString() : name.toString();
  }

  public @NotNull String getNameWithoutExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index <= 0 ? name : name.substring(0, index);
  }

  public @Nullable String getExtension() {
    String name = getName();
    int index = name.lastIndexOf('.');
    return index < 0 ? null : name.substring(index + 1);
  }

  /** System-independent absolute path. */
  public @NotNull String getPath() {
    return myPath.toString().replace('\\', '/');
  }

  public @NotNull String getUrl() {
    return "file://" + getPath();
  }

  public @NotNull Path toNioPath() {
    return myPath;
  }

  public @Nullable VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : new VirtualFile(parent);
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  public boolean exists() {
    return Files.exists(myPath);
  }

  public boolean isValid() {
    // The file counts as valid here only while it exists on disk, whereas the platform's
    // VirtualFile stays valid after an outside deletion until its file system is refreshed.
    return exists();
  }

  public boolean isWritable() {
    return Files.isWritable(myPath);
  }

  public @NotNull FileType getFileType() {
    return FileTypeManager.getInstance().getFileTypeByFileName(getName());
  }

  public VirtualFile @NotNull [] getChildren() {
    if (!isDirectory()) return new VirtualFile[0];
    try (Stream<Path> children = Files.list(myPath)) {
      return children.sorted().map(VirtualFile::new).toArray(VirtualFile[]::new);
    }
    catch (IOException e) {
      return new VirtualFile[0];
    }
  }

  public @Nullable VirtualFile findChild(@NotNull String name) {
    Path child = myPath.resolve(name);
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public @Nullable VirtualFile findFileByRelativePath(@NotNull String relativePath) {
    Path child = myPath.resolve(relativePath).normalize();
    return Files.exists(child) ? new VirtualFile(child) : null;
  }

  public byte @NotNull [] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile file && myPath.equals(file.myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
