package com.intellij.diagram;

/**
 * Orders the items shown inside nodes; the framework only creates and keeps it.
 */
public interface DiagramItemOrderingManager {
}
