package com.intellij.diagram.state;

import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramNoteNode;
import com.intellij.openapi.graph.builder.GraphIdentifiable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

// A wrapper for the diagram node "identifying element" which also takes into account whether such node is a "real" node or a note.
// This is needed because otherwise notes on their own would
// very easily clash with real nodes representing the data objects they're attached to
// (e.g., a note attached to a class Foo would have the same "identifying element"
// as that of node corresponding to class Foo itself).
@SuppressWarnings("EqualsAndHashcode")
public final class DiagramNodeIdentity<T> implements GraphIdentifiable.Node.Identity {
  /**
   * For a note this is the element of the node the note is attached to, so a note and that node
   * hold equal elements and only myIsNote tells them apart.
   */
  private final @NotNull T myIdentifyingElement;
  private final boolean myIsNote;

  private DiagramNodeIdentity(@NotNull T identifyingElement, boolean isNote) {
    myIdentifyingElement = identifyingElement;
    myIsNote = isNote;
  }

  private DiagramNodeIdentity(@NotNull DiagramNode<T> node) {
    // Any DiagramNoteNode counts as a note, so a note and the node it annotates never yield equal
    // identities.
    this(getIdentifyingElementOf(node), node instanceof DiagramNoteNode);
  }

  public static @NotNull <T> DiagramNodeIdentity<T> of(@NotNull DiagramNode<T> node) {
    return new DiagramNodeIdentity<>(node);
  }

  // Handle transparently distinguishes between note elements and "normal" diagram nodes
  private static @NotNull <T> T getIdentifyingElementOf(@NotNull DiagramNode<T> node) {
    //noinspection unchecked,Contract
    return (T)(node instanceof DiagramNoteNode
               ? ((DiagramNoteNode<Object>)node).getIdentifyingElement().getIdentifyingElement()
               : node.getIdentifyingElement());
  }

  public @NotNull T getIdentifyingElement() {
    //noinspection ConstantConditions
    return myIdentifyingElement;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Exact class match is used and the class is final, so an identity equals only another
    // DiagramNodeIdentity.
    if (o == null || getClass() != o.getClass()) return false;
    DiagramNodeIdentity<?> identity = (DiagramNodeIdentity<?>)o;
    return
      myIsNote == identity.myIsNote &&
      myIdentifyingElement.equals(identity.myIdentifyingElement);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields equals compares, so equal identities land in the same hash
    // bucket.
    return Objects.hash(myIdentifyingElement, myIsNote);
  }

  @Override
  public String toString() {
    return "DiagramNodeIdentity{myIdentifyingElement=" + myIdentifyingElement + ", myIsNote=" + myIsNote + '}';
  }
}
