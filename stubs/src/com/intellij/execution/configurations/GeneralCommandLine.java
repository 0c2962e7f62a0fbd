// Stand-in for the host platform: a command line that starts a local process.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeneralCommandLine {
  private final List<String> myCommand = new ArrayList<>();
  private @Nullable Path myWorkingDirectory;

  public GeneralCommandLine(@NotNull String... command) {
    myCommand.addAll(Arrays.asList(command));
  }

  public @Nullable Path getWorkingDirectory() {
    return myWorkingDirectory;
  }

  public @NotNull GeneralCommandLine withWorkingDirectory(@Nullable Path workingDirectory) {
    myWorkingDirectory = workingDirectory;
    return this;
  }

  public @NotNull Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(myCommand);
    if (myWorkingDirectory != null) builder.directory(myWorkingDirectory.toFile());
    try {
      return builder.start();
    }
    catch (IOException e) {
      // A failed start comes back as a plain ExecutionException with the IOException's message,
      // not as the host's ProcessNotCreatedException carrying the command line.
      throw new ExecutionException(e.getMessage(), e);
    }
  }
}
