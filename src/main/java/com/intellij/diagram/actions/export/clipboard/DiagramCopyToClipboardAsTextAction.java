/*
 * Supplies the plain-text output format and a localized action name to the clipboard copy action.
 * The parent class decides when these two answers are used.
 */
package com.intellij.diagram.actions.export.clipboard;

import com.intellij.diagram.util.DiagramExportService;
import com.intellij.uml.utils.DiagramBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Copies the diagram's nodes and edges to the clipboard as plain text.
 */
public final class DiagramCopyToClipboardAsTextAction extends DiagramCopyToClipboardAction {
  @Override
  public @NotNull DiagramExportService.OutputFormat getOutputFormat() {
    // The export service writes this format as one line per node name, then one "source -> target"
    // line per edge.
    return DiagramExportService.OutputFormat.PLAIN_TEXT;
  }

  @Override
  public @NotNull @Nls String getActionName() {
    return DiagramBundle.message("action.diagram.copy.to.clipboard.as.text");
  }
}
