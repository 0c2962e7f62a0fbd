// Stand-in for the host platform: the syntax tree of a file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public interface PsiFile extends PsiElement {
  PsiFile[] EMPTY_ARRAY = new PsiFile[0];

  @NotNull VirtualFile getVirtualFile();

  default @NotNull String getName() {
    return getVirtualFile().getName();
  }

  @Override
  default @NotNull PsiFile getContainingFile() {
    return this;
  }
}
