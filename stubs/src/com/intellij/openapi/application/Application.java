// Stand-in for the host platform: the running application, its services and threads.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Computable;
import org.jetbrains.annotations.NotNull;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Read and write actions below run the code at once on the calling thread and take no lock, where
 * the host holds its read or write lock around them.
 */
public class Application implements ComponentManager, Disposable {
  private final ServiceContainer myServices = new ServiceContainer(null);
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "Application pool");
    thread.setDaemon(true);
    return thread;
  });
  private volatile boolean myInternal;
  private volatile boolean myUnitTestMode;

  @Override
  public <T> T getService(@NotNull Class<T> serviceClass) {
    return myServices.get(serviceClass);
  }

  public boolean isInternal() {
    return myInternal;
  }

  /** Internal mode is a start option of the host; tests and the launcher may set it. */
  public void setInternal(boolean internal) {
    myInternal = internal;
  }

  public boolean isUnitTestMode() {
    return myUnitTestMode;
  }

  public void setUnitTestMode(boolean unitTestMode) {
    myUnitTestMode = unitTestMode;
  }

  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }

  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  public void assertIsDispatchThread() {
    if (!isDispatchThread()) throw new IllegalStateException("Access is allowed from the event dispatch thread only");
  }

  public void invokeLater(@NotNull Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeLater(@NotNull Runnable runnable, @NotNull ModalityState state) {
    // The modality state is ignored and the runnable is queued as in the method above; the host
    // holds it back while a more modal dialog is open.
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeAndWait(@NotNull Runnable runnable) {
    if (isDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public <T> T runReadAction(@NotNull Computable<T> computable) {
    return computable.compute();
  }

  public void runReadAction(@NotNull Runnable runnable) {
    runnable.run();
  }

  public <T> T runWriteAction(@NotNull Computable<T> computable) {
    return computable.compute();
  }

  public void runWriteAction(@NotNull Runnable runnable) {
    runnable.run();
  }

  public @NotNull Future<?> executeOnPooledThread(@NotNull Runnable runnable) {
    return myPool.submit(runnable);
  }

  @Override
  public void dispose() {
    myPool.shutdownNow();
  }
}
