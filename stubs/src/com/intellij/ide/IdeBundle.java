// Stand-in for the host platform: the host's message bundle answers with the key.
package com.intellij.ide;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public final class IdeBundle {
  /**
   * Both methods ignore params here, while the platform's bundle fills them into the message it
   * looks up.
   */
  public static @NotNull String message(@NotNull String key, Object @NotNull ... params) {
    return key;
  }

  public static @NotNull Supplier<String> messagePointer(@NotNull String key, Object @NotNull ... params) {
    return () -> key;
  }
}
