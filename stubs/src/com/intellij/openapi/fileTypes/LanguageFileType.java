// Stand-in for the host platform: a file type with a language.
package com.intellij.openapi.fileTypes;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

public abstract class LanguageFileType implements FileType {
  private final Language myLanguage;
  private final boolean mySecondary;

  protected LanguageFileType(@NotNull Language language) {
    this(language, false);
  }

  /** A secondary file type is not the main one of its language. */
  protected LanguageFileType(@NotNull Language language, boolean secondary) {
    myLanguage = language;
    mySecondary = secondary;
  }

  public final @NotNull Language getLanguage() {
    return myLanguage;
  }

  public boolean isSecondary() {
    return mySecondary;
  }

  @Override
  public final boolean isBinary() {
    return false;
  }
}
