/*
 * Adapts a plain AnAction from the graph layer to the DiagramAction contract. Perform, update and
 * toggle selection are forwarded to the wrapped delegate. Enablement is read back from the
 * presentation that the delegate's update wrote, and the display name is fixed at construction.
 */
package com.intellij.diagram.actions;

import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class DiagramWrapperForGraphAction extends DiagramAction {
  private final @NotNull AnAction myDelegate;
  private final @NotNull @Nls String myActionName;

  public DiagramWrapperForGraphAction(@NotNull AnAction delegate, @NotNull @Nls String  actionName) {
    myDelegate = delegate;
    myActionName = actionName;
  }

  @Override
  public void perform(@NotNull AnActionEvent e) {
    myDelegate.actionPerformed(e);
  }

  @Override
  public boolean isUndoable(@NotNull AnActionEvent e) {
    // Wrapped graph actions are never reported as undoable, whatever the delegate does.
    return false;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The delegate writes the presentation before the diagram base update runs, so its enabled
    // flag is already set when isEnabled reads it.
    myDelegate.update(e);
    super.update(e);
  }

  @Override
  public boolean isSelected(@NotNull AnActionEvent e, @NotNull DiagramBuilder b) {
    // Only toggle delegates carry a selection state; any other delegate reports unselected.
    return myDelegate instanceof ToggleAction && ((ToggleAction)myDelegate).isSelected(e);
  }

  @Override
  public boolean isEnabled(@NotNull AnActionEvent e, @NotNull DiagramBuilder b) {
    // The builder is not consulted here. The result is whatever the delegate's update left on the
    // event's presentation.
    return e.getPresentation().isEnabled();
  }

  @Override
  public @NotNull @Nls String getActionName() {
    return myActionName;
  }
}
