/*
 * Lists the content categories that nodes can show, and switches each category on or off.
 */
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public interface DiagramNodeContentManager {
  DiagramCategory @NotNull [] getContentCategories();

  void setCategoryEnabled(@NotNull DiagramCategory category, boolean enabled);
}
