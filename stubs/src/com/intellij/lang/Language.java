// Stand-in for the host platform: a language, known by its id.
package com.intellij.lang;

import org.jetbrains.annotations.NotNull;

public class Language {
  private final String myID;

  /**
   * Unlike the platform, this registers nothing and does not reject a repeated id.
   */
  protected Language(@NotNull String id) {
    myID = id;
  }

  public @NotNull String getID() {
    return myID;
  }

  @Override
  public String toString() {
    return "Language: " + myID;
  }
}
