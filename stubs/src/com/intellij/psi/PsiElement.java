// Stand-in for the host platform: an element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PsiElement extends UserDataHolder {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  @NotNull Project getProject();

  default @Nullable PsiFile getContainingFile() {
    return null;
  }

  default @Nullable PsiElement getParent() {
    return null;
  }

  default PsiElement @NotNull [] getChildren() {
    return EMPTY_ARRAY;
  }

  default @Nullable String getText() {
    return null;
  }

  default boolean isValid() {
    return true;
  }
}
