package com.intellij.diagram;

import com.intellij.openapi.util.Key;

public final class DiagramDataKeys {
  /**
   * The builder showing a data model, kept in the model's user data.
   */
  public static final Key<DiagramBuilder> GRAPH_BUILDER = Key.create("Diagram.GraphBuilder");

  /**
   * Not instantiable; the class only holds the key.
   */
  private DiagramDataKeys() {
  }
}
