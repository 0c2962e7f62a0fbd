/*
 * Gives diagram actions a common shape. actionPerformed hands the event straight to perform.
 * update enables the action only when the data context holds a DiagramBuilder and isEnabled
 * agrees. Subclasses override isEnabled to add their own conditions.
 */
package com.intellij.diagram;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.graph.builder.GraphDataKeys;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action on the diagram whose builder is in the data context; disabled without one.
 */
public abstract class DiagramAction extends AnAction {
  public abstract void perform(@NotNull AnActionEvent e);

  public abstract boolean isUndoable(@NotNull AnActionEvent e);

  public abstract @NotNull @Nls String getActionName();

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    perform(e);
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final DiagramBuilder builder = getBuilder(e);
    // With no builder the action is disabled without calling isEnabled, so overrides always get a
    // non-null builder.
    e.getPresentation().setEnabled(builder != null && isEnabled(e, builder));
  }

  public boolean isEnabled(@NotNull AnActionEvent e, @NotNull DiagramBuilder b) {
    return true;
  }

  public boolean isSelected(@NotNull AnActionEvent e, @NotNull DiagramBuilder b) {
    return false;
  }

  public static @Nullable DiagramBuilder getBuilder(@NotNull AnActionEvent e) {
    // Any other GraphBuilder in the context, or none at all, gives null.
    return e.getData(GraphDataKeys.GRAPH_BUILDER) instanceof DiagramBuilder builder ? builder : null;
  }

  public static void showNotification(@NotNull @Nls String message, @NotNull DiagramBuilder builder) {
    // Shows an information balloon in the "Diagram" notification group for the builder's project.
    new Notification("Diagram", message, NotificationType.INFORMATION).notify(builder.getProject());
  }
}
