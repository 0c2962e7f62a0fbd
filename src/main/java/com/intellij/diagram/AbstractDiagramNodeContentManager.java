/*
 * Keeps the enabled content categories and the data model for concrete content managers.
 * Subclasses still supply the categories themselves. Both pieces of state can be read and written
 * from different threads.
 */
package com.intellij.diagram;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps which categories are enabled and the data model the manager serves.
 */
public abstract class AbstractDiagramNodeContentManager implements DiagramNodeContentManager {
  /**
   * A concurrent set: enabling a category twice keeps one entry, and disabling an absent one does
   * nothing.
   */
  private final @NotNull Set<DiagramCategory> myEnabledCategories = ConcurrentHashMap.newKeySet();
  /**
   * Volatile, so a model set on one thread is seen by readers on others; null until setDataModel
   * is called.
   */
  private volatile @Nullable DiagramDataModel<?> myDataModel;

  @Override
  public void setCategoryEnabled(@NotNull DiagramCategory category, boolean enabled) {
    if (enabled) {
      myEnabledCategories.add(category);
    }
    else {
      myEnabledCategories.remove(category);
    }
  }

  public boolean isCategoryEnabled(@NotNull DiagramCategory category) {
    return myEnabledCategories.contains(category);
  }

  public @Nullable DiagramDataModel<?> getDataModel() {
    return myDataModel;
  }

  public void setDataModel(@Nullable DiagramDataModel<?> dataModel) {
    myDataModel = dataModel;
  }
}
