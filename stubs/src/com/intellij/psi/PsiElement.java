// Stand-in for the host platform: an element of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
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

  default @Nullable PsiElement getContext() {
    return getParent();
  }

  default PsiElement @NotNull [] getChildren() {
    return EMPTY_ARRAY;
  }

  default @Nullable String getText() {
    return null;
  }

  /** The element's range in its file; a file starts at 0. */
  default @NotNull TextRange getTextRange() {
    // Every element's range starts at 0 here, unlike the platform, where it is the element's
    // offset within its file.
    String text = getText();
    return new TextRange(0, text == null ? 0 : text.length());
  }

  /** The deepest element covering the offset, relative to this element's start. */
  default @Nullable PsiElement findElementAt(int offset) {
    TextRange range = getTextRange();
    if (offset < 0 || range.getStartOffset() + offset >= range.getEndOffset()) return null;
    for (PsiElement child : getChildren()) {
      PsiElement found = child.findElementAt(range.getStartOffset() + offset - child.getTextRange().getStartOffset());
      if (found != null) return found;
    }
    return this;
  }

  default boolean isValid() {
    return true;
  }
}
