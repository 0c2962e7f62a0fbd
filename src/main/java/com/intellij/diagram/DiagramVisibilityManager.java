package com.intellij.diagram;

/**
 * Decides how much of each node a diagram shows; the framework only creates and keeps it.
 */
public interface DiagramVisibilityManager {
}
