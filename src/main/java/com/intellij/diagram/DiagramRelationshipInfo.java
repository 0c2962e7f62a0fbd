package com.intellij.diagram;

/**
 * The kind of relationship an edge draws; compared by equality.
 */
public interface DiagramRelationshipInfo {
  /**
   * Has no fields and keeps Object's equality, so only this very instance equals it.
   */
  DiagramRelationshipInfo NO_RELATIONSHIP = new DiagramRelationshipInfo() {
    @Override
    public String toString() {
      return "NO_RELATIONSHIP";
    }
  };
}
