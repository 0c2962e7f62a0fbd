/*
 * Builds a value key for a diagram edge from the identities of its source and target nodes and its
 * relationship info, so two edges with matching parts compare and hash as equal. Instances come
 * only through of, which reads the edge once, and never change afterwards.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramEdge;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.openapi.graph.builder.GraphIdentifiable;

import java.util.Objects;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class DiagramEdgeIdentity<T> implements GraphIdentifiable.Edge.Identity {
  @NotNull private final DiagramNodeIdentity<T> mySourceNode;
  @NotNull private final DiagramNodeIdentity<T> myTargetNode;
  @NotNull private final DiagramRelationshipInfo myRelationship;

  private DiagramEdgeIdentity(@NotNull final DiagramNodeIdentity<T> sourceNode,
                              @NotNull final DiagramNodeIdentity<T> targetNode,
                              @NotNull final DiagramRelationshipInfo relationshipInfo) {
    mySourceNode = sourceNode;
    myTargetNode = targetNode;
    myRelationship = relationshipInfo;
  }

  /**
   * Both endpoints are converted with DiagramNodeIdentity.of, so edge equality rests on how node
   * identities compare.
   */
  private DiagramEdgeIdentity(@NotNull final DiagramEdge<T> edge) {
    this(DiagramNodeIdentity.of(edge.getSource()), DiagramNodeIdentity.of(edge.getTarget()), edge.getRelationship());
  }

  @NotNull
  public static <T> DiagramEdgeIdentity<T> of(@NotNull final DiagramEdge<T> edge) {
    return new DiagramEdgeIdentity<T>(edge);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Generics are erased, so the class check does not compare T, and identities with different
    // type arguments but equal fields are equal.
    if (o == null || getClass() != o.getClass()) return false;

    DiagramEdgeIdentity<?> identity = (DiagramEdgeIdentity<?>)o;
    return Objects.equals(mySourceNode, identity.mySourceNode) && Objects.equals(myTargetNode, identity.myTargetNode) &&
           myRelationship.equals(identity.myRelationship);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping equal identities in the same hash
    // bucket.
    return Objects.hash(mySourceNode, myTargetNode, myRelationship);
  }

  @Override
  public String toString() {
    return "DiagramEdgeIdentity{" +
           "mySourceNode=" + mySourceNode +
           ", myTargetNode=" + myTargetNode +
           ", myRelationship=" + myRelationship +
           '}';
  }
}
