// Stand-in for the host platform: what one launch runs, with which executor, in which project.
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ExecutionEnvironment {
  private final Executor myExecutor;
  private final RunProfile myRunProfile;
  private final Project myProject;

  public ExecutionEnvironment(@NotNull Executor executor, @NotNull RunProfile runProfile, @NotNull Project project) {
    myExecutor = executor;
    myRunProfile = runProfile;
    myProject = project;
  }

  public @NotNull Executor getExecutor() {
    return myExecutor;
  }

  public @NotNull RunProfile getRunProfile() {
    return myRunProfile;
  }

  public @NotNull Project getProject() {
    return myProject;
  }
}
