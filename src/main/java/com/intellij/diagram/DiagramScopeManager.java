package com.intellij.diagram;

import com.intellij.psi.search.scope.packageSet.NamedScope;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the scope the diagram's elements are limited to.
 */
public class DiagramScopeManager<T> {
  /**
   * Volatile so that a scope set on one thread is seen by readers on other threads.
   */
  private volatile @Nullable NamedScope myCurrentScope;

  public @Nullable NamedScope getCurrentScope() {
    return myCurrentScope;
  }

  public void setCurrentScope(@Nullable NamedScope scope) {
    myCurrentScope = scope;
  }
}
