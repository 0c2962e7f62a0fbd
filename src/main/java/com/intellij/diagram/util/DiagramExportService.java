package com.intellij.diagram.util;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a diagram out in one of the output formats.
 */
public final class DiagramExportService {
  /**
   * The class holds no state, so one shared instance serves every caller.
   */
  private static final @NotNull DiagramExportService INSTANCE = new DiagramExportService();

  public static @NotNull DiagramExportService getInstance() {
    return INSTANCE;
  }

  private DiagramExportService() {
  }

  public enum OutputFormat {
    /**
     * One line per node (its name), then one line per edge: {@code source -> target}, followed by {@code : name}
     * when the edge has a name.
     */
    PLAIN_TEXT
  }

  /**
   * Writes the builder's diagram to the stream on the graph thread, as UTF-8, and closes the stream.
   */
  public @NotNull CompletableFuture<Void> runExportAsync(@NotNull DiagramBuilder builder,
                                                         @NotNull OutputFormat format,
                                                         @NotNull Supplier<? extends OutputStream> output) {
    return builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
      // The supplier is called on the graph thread, inside the action. The writer closes the
      // returned stream even if writing fails.
      try (Writer writer = new OutputStreamWriter(output.get(), StandardCharsets.UTF_8)) {
        // There is no default branch, so a format with no case opens and closes the stream and
        // writes nothing.
        switch (format) {
          case PLAIN_TEXT -> writePlainText(builder.getDataModel(), writer);
        }
      }
      catch (IOException e) {
        // Rethrown unchecked because the action body cannot throw IOException.
        throw new UncheckedIOException(e);
      }
    });
  }

  private static <T> void writePlainText(@NotNull DiagramDataModel<T> model, @NotNull Writer writer) throws IOException {
    for (DiagramNode<T> node : model.getNodes()) {
      writer.write(model.getNodeName(node) + "\n");
    }
    for (DiagramEdge<T> edge : model.getEdges()) {
      final String name = model.getEdgeName(edge);
      // Example: an edge from A to B named uses gives "A -> B: uses"; with an empty name it gives
      // "A -> B".
      writer.write(model.getNodeName(model.getSourceNode(edge)) + " -> " + model.getNodeName(model.getTargetNode(edge)) +
                   (name.isEmpty() ? "" : ": " + name) + "\n");
    }
  }
}
