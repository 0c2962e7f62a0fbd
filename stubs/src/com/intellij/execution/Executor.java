// Stand-in for the host platform: a way of running a profile (run, debug).
package com.intellij.execution;

import org.jetbrains.annotations.NotNull;

public interface Executor {
  @NotNull String getId();
}
