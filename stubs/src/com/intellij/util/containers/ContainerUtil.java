// Stand-in for the host platform: collection helpers.
package com.intellij.util.containers;

import java.util.List;

public final class ContainerUtil {
  /** Same size and the same element instances at each index. */
  public static <T> boolean equalsIdentity(List<? extends T> list1, List<? extends T> list2) {
    if (list1.size() != list2.size()) return false;
    for (int i = 0; i < list1.size(); i++) {
      if (list1.get(i) != list2.get(i)) return false;
    }
    return true;
  }
}
