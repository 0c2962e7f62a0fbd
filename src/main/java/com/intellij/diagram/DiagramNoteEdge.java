/*
 * Joins a node to its note so a note can be drawn as an ordinary edge, always with no
 * relationship. The note is the target and the annotated node is the source.
 */
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

/**
 * Joins a node to its note.
 */
public class DiagramNoteEdge<T> implements DiagramEdge<T> {
  private final @NotNull DiagramNode<T> myNode;
  private final @NotNull DiagramNoteNode<T> myNote;

  public DiagramNoteEdge(@NotNull DiagramNode<T> node, @NotNull DiagramNoteNode<T> note) {
    myNode = node;
    myNote = note;
  }

  @Override
  public @NotNull DiagramNode<T> getSource() {
    return myNode;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public @NotNull DiagramNode<T> getTarget() {
    // A note node is a DiagramNode of DiagramNode<T>, not of T. The raw cast lets it stand as the
    // target, but its identifying element is a node, not a T.
    return (DiagramNode)myNote;
  }

  @Override
  public @NotNull DiagramRelationshipInfo getRelationship() {
    return DiagramRelationshipInfo.NO_RELATIONSHIP;
  }
}
