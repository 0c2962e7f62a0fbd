/*
 * Exposes the graph library's custom-layouter action as a diagram action by wrapping it in
 * DiagramWrapperForGraphAction under a bundled action label. The nested action picks the layouter
 * by asking the diagram provider's extras, passing the presentation settings and the project.
 */
package com.intellij.diagram.actions;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.idea.ActionsBundle;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.graph.builder.actions.layout.CustomLayouterAction;
import com.intellij.openapi.graph.layout.Layouter;
import com.intellij.openapi.graph.settings.GraphSettings;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public final class DiagramCustomLayouterAction extends DiagramWrapperForGraphAction {
  public DiagramCustomLayouterAction() {
    super(new MyCustomLayouterAction(), ActionsBundle.actionText("Graph.Layout.CustomLayouter"));
  }

  private static final class MyCustomLayouterAction extends CustomLayouterAction {
    @Override
    protected Layouter getLayouter(Project project, @NotNull final GraphBuilder<?, ?> builder) {
      GraphSettings settings = builder.getGraphPresentationModel().getSettings();
      // Only a DiagramBuilder has a provider to ask. For any other graph builder, or when the
      // extras return null, the fallback on the next line is used.
      Layouter customLayouter = builder instanceof DiagramBuilder ? ((DiagramBuilder)builder).getProvider().getExtras().getCustomLayouter(settings, project) : null;
      // Returning Layouter.DUMB_UNAPPLICABLE instead of null keeps the result non-null for the
      // base action.
      return customLayouter != null ? customLayouter : Layouter.DUMB_UNAPPLICABLE;
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Updates are requested on the event dispatch thread, which is also where the wrapped graph
    // action's update gets called.
    return ActionUpdateThread.EDT;
  }
}
