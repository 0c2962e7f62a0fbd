/*
 * Records one parameter per group of the builder's data model and restores it by group descriptor.
 * Only groups that currently have a group node in the builder are recorded. Restore skips any
 * group that has no record or has no group node now.
 */
package com.intellij.diagram.state;

import com.intellij.diagram.DiagramBuilder;
import com.intellij.openapi.graph.builder.NodeGroupDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * One recorded parameter per group node of the data model.
 */
public final class DiagramGroupNodesParamSnapshot<G extends DiagramGroupNodesParamSnapshot.GroupNodeParamSnapshot> {
  /**
   * The key is the descriptor itself, so matching relies on its equals and hashCode.
   */
  private final @NotNull Map<NodeGroupDescriptor, G> mySnapshots;

  private DiagramGroupNodesParamSnapshot(@NotNull Map<NodeGroupDescriptor, G> snapshots) {
    mySnapshots = snapshots;
  }

  public boolean containsRecordFor(@NotNull NodeGroupDescriptor group) {
    return mySnapshots.containsKey(group);
  }

  public void restoreTo(@NotNull DiagramBuilder builder) {
    for (NodeGroupDescriptor group : builder.getDataModel().getGroupNodes()) {
      final G snapshot = mySnapshots.get(group);
      if (snapshot != null && builder.getGroupNode(group) != null) snapshot.restoreTo(builder, group);
    }
  }

  public interface GroupNodeParamSnapshot {
    void restoreTo(@NotNull DiagramBuilder builder, @NotNull NodeGroupDescriptor group);
  }

  @FunctionalInterface
  public interface GroupNodeParamSnapshotFactory<G extends GroupNodeParamSnapshot> {
    @NotNull G makeSnapshot(@NotNull DiagramBuilder builder, @NotNull NodeGroupDescriptor group);

    default @NotNull DiagramGroupNodesParamSnapshot<G> makeSnapshot(@NotNull DiagramBuilder builder) {
      final Map<NodeGroupDescriptor, G> snapshots = new HashMap<>();
      for (NodeGroupDescriptor group : builder.getDataModel().getGroupNodes()) {
        // A group that is in the model but has no group node gets no record, so containsRecordFor
        // answers false for it.
        if (builder.getGroupNode(group) != null) snapshots.put(group, makeSnapshot(builder, group));
      }
      return new DiagramGroupNodesParamSnapshot<>(snapshots);
    }
  }
}
