/*
 * Copies a diagram export to the system clipboard as text, in a format chosen by each subclass.
 * The export service writes asynchronously into an in-memory byte stream. When the export
 * finishes, the bytes are decoded as UTF-8 and placed on the clipboard.
 */
package com.intellij.diagram.actions.export.clipboard;

import com.intellij.concurrency.ThreadContext;
import com.intellij.diagram.DiagramAction;
import com.intellij.diagram.util.DiagramExportService;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;

import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public abstract class DiagramCopyToClipboardAction extends DiagramAction  {

  @Override
  public void perform(@NotNull AnActionEvent e) {
    var builder = getBuilder(e);
    // Without a builder there is nothing to export, so the action does nothing.
    if (builder == null) return;

    var os = new ByteArrayOutputStream();

    // The clipboard write is chained after the export and captures the current thread context, so
    // that context carries over to the async continuation.
    DiagramExportService.getInstance()
      .runExportAsync(builder, getOutputFormat(), () -> os)
      .thenRunAsync(ThreadContext.captureThreadContext(() ->
                                                         CopyPasteManager.getInstance().setContents(
                                                           new StringSelection(os.toString(StandardCharsets.UTF_8)))));
  }

  /**
   * Subclasses pick the export format, and its output bytes are read back as UTF-8 text.
   */
  public abstract @NotNull DiagramExportService.OutputFormat getOutputFormat();

  @Override
  public boolean isUndoable(@NotNull AnActionEvent e) {
    return false;
  }
}
