package com.intellij.diagram;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A note attached to a node: its identifying element is that node, its tooltip the note text.
 */
public class DiagramNoteNode<T> implements DiagramNode<DiagramNode<T>> {
  private final @NotNull DiagramNode<T> myNode;
  /**
   * Volatile so text set on one thread is seen on another without locking.
   */
  private volatile @NotNull @Nls String myNoteText;

  public DiagramNoteNode(@NotNull DiagramNode<T> node, @NotNull @Nls String noteText) {
    myNode = node;
    myNoteText = noteText;
  }

  @Override
  public @NotNull DiagramNode<T> getIdentifyingElement() {
    // Two notes on one node still differ, as equality is identity.
    return myNode;
  }

  @Override
  public @NotNull @Nls String getTooltip() {
    return myNoteText;
  }

  public void setNoteText(@NotNull @Nls String noteText) {
    myNoteText = noteText;
  }
}
