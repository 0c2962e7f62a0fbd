// Stand-in for the host platform: an action with its template presentation.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.function.Supplier;

public abstract class AnAction {
  private final Presentation myTemplatePresentation = new Presentation();

  public AnAction() {
  }

  public AnAction(@Nullable Icon icon) {
    myTemplatePresentation.setIcon(icon);
  }

  public AnAction(@Nullable String text) {
    this(text, null, null);
  }

  public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setDescription(description);
    myTemplatePresentation.setIcon(icon);
  }

  public AnAction(@NotNull Supplier<String> text) {
    this(text, null);
  }

  public AnAction(@NotNull Supplier<String> text, @Nullable Icon icon) {
    myTemplatePresentation.setText(text);
    myTemplatePresentation.setIcon(icon);
  }

  public AnAction(@NotNull Supplier<String> text, @NotNull Supplier<String> description, @Nullable Icon icon) {
    myTemplatePresentation.setText(text);
    // The description supplier is read once here, so later changes are not seen, while the
    // platform's presentation keeps the supplier.
    myTemplatePresentation.setDescription(description.get());
    myTemplatePresentation.setIcon(icon);
  }

  public final @NotNull Presentation getTemplatePresentation() {
    return myTemplatePresentation;
  }

  public final @Nullable String getTemplateText() {
    return myTemplatePresentation.getText();
  }

  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public void update(@NotNull AnActionEvent e) {
  }

  public abstract void actionPerformed(@NotNull AnActionEvent e);

  @Override
  public String toString() {
    return String.valueOf(getTemplateText());
  }
}
