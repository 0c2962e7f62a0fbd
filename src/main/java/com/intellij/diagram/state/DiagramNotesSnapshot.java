/*
 * Captures the text of each note on a diagram as a map keyed by note identity, and later rebuilds
 * the model's notes from it. restoreAsync, run as a graph action, removes every current note and
 * then attaches a note to each model node whose note identity was recorded.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.diagram.DiagramDataModel;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNoteNode;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

@Immutable
public final class DiagramNotesSnapshot implements DiagramSnapshot {
  /**
   * Maps note identity to note text; two notes on one element share a key, so only one text is
   * kept.
   */
  private final @NotNull @Unmodifiable Map<DiagramNodeIdentity<Object>, @Nls String> myNotesContents;

  public static final class Factory implements DiagramSnapshotFactory<DiagramNotesSnapshot> {
    private static final @NotNull Factory INSTANCE = new Factory();

    public static @NotNull Factory getInstance() {
      return INSTANCE;
    }

    @Override
    public @NotNull DiagramNotesSnapshot makeSnapshot(@NotNull DiagramBuilder builder) {
      return builder.getActionExecutor().suppressComputableReadLockAssertion(() ->
        new DiagramNotesSnapshot(
          ContainerUtil.map2MapNotNull(builder.getNodeObjects(), (@NotNull DiagramNode<Object> node) -> {
            // Non-note nodes map to null so map2MapNotNull leaves them out; the tooltip is stored
            // as the text later passed to addNote.
            return node instanceof DiagramNoteNode
                   ? Pair.create(DiagramNodeIdentity.of(node), node.getTooltip())
                   : null;
          })
        )
      );
    }
  }

  private DiagramNotesSnapshot(@NotNull @Unmodifiable Map<DiagramNodeIdentity<Object>, @Nls String> notesContents) {
    myNotesContents = notesContents;
  }

  public boolean containsRecordFor(@NotNull DiagramNode<?> node) {
    // A plain node yields an identity without the note flag, so this is true only for recorded
    // note nodes.
    return myNotesContents.containsKey(DiagramNodeIdentity.of(node));
  }

  public @NotNull Set<DiagramNodeIdentity<Object>> getRecordedNoteElements() {
    return myNotesContents.keySet();
  }

  @Override
  public @NotNull CompletableFuture<Void> restoreAsync(@NotNull DiagramBuilder builder) {
    return builder.getGraphBuilder().getActionExecutor().runGraphActionAsync(() -> {
      final DiagramDataModel<Object> dataModel = (DiagramDataModel<Object>)builder.getDataModel();

      // Walks a copy so that removing notes does not change the collection being iterated.
      for (DiagramNoteNode<?> note : new ArrayList<>(dataModel.getNotes().values())) {
        dataModel.removeNote(note);
      }
      for (DiagramNode<Object> node : new ArrayList<>(dataModel.getNodes())) {
        // Keys are note identities, so the node is looked up by the identity of a note attached to
        // it.
        String noteText = myNotesContents.get(DiagramNodeIdentity.of(new DiagramNoteNode<>(node, "")));
        if (noteText != null) {
          dataModel.addNote(node, noteText);
        }
      }
    });
  }
}
