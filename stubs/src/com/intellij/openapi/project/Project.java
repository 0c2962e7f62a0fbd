// Stand-in for the host platform: an open project, its folder and its services.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.Path;

public class Project extends UserDataHolderBase implements ComponentManager, Disposable {
  private final String myName;
  private final Path myBasePath;
  private final ServiceContainer myServices = new ServiceContainer(this);
  private final MessageBus myMessageBus = new MessageBus();

  public Project(@NotNull String name, @NotNull Path basePath) {
    myName = name;
    myBasePath = basePath.toAbsolutePath().normalize();
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getBasePath() {
    return myBasePath.toString().replace('\\', '/');
  }

  /** The project's settings file in its `.idea` folder. */
  public @Nullable String getProjectFilePath() {
    return getBasePath() + "/.idea/misc.xml";
  }

  public @Nullable VirtualFile getBaseDir() {
    return LocalFileSystem.getInstance().findFileByNioFile(myBasePath);
  }

  public boolean isDefault() {
    // Always false in this stub, unlike the platform, where the default project answers true.
    return false;
  }

  public boolean isDisposed() {
    return Disposer.isDisposed(this);
  }

  public boolean isOpen() {
    return !isDisposed();
  }

  @Override
  public <T> T getService(@NotNull Class<T> serviceClass) {
    return myServices.get(serviceClass);
  }

  public @NotNull MessageBus getMessageBus() {
    return myMessageBus;
  }

  @Override
  public void dispose() {
  }

  @Override
  public String toString() {
    return "Project " + myName + " (" + getBasePath() + ")";
  }
}
