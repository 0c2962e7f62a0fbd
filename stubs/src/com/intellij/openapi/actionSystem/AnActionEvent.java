// Stand-in for the host platform: an action invocation with its data context.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.event.InputEvent;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final Presentation myPresentation;
  private final String myPlace;
  private final ActionUiKind myUiKind;
  private final InputEvent myInputEvent;

  public AnActionEvent(@NotNull DataContext dataContext, @NotNull Presentation presentation, @NotNull String place,
                       @NotNull ActionUiKind uiKind, @Nullable InputEvent inputEvent) {
    myDataContext = dataContext;
    myPresentation = presentation;
    myPlace = place;
    myUiKind = uiKind;
    myInputEvent = inputEvent;
  }

  public static @NotNull AnActionEvent createEvent(@NotNull DataContext dataContext, @Nullable Presentation presentation,
                                                   @NotNull String place, @NotNull ActionUiKind uiKind, @Nullable InputEvent event) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, uiKind, event);
  }

  public static @NotNull AnActionEvent createEvent(@NotNull AnAction action, @NotNull DataContext dataContext, @Nullable Presentation presentation,
                                                   @NotNull String place, @NotNull ActionUiKind uiKind, @Nullable InputEvent event) {
    return createEvent(dataContext, presentation == null ? action.getTemplatePresentation().clone() : presentation, place, uiKind, event);
  }

  public @Nullable Project getProject() {
    return getData(CommonDataKeys.PROJECT);
  }

  public <T> @Nullable T getData(@NotNull DataKey<T> key) {
    return key.getData(myDataContext);
  }

  public @NotNull DataContext getDataContext() {
    return myDataContext;
  }

  public @NotNull Presentation getPresentation() {
    return myPresentation;
  }

  public @NotNull String getPlace() {
    return myPlace;
  }

  public @NotNull ActionUiKind getUiKind() {
    return myUiKind;
  }

  public @Nullable InputEvent getInputEvent() {
    return myInputEvent;
  }
}
