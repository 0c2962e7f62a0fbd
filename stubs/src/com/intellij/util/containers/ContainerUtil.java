// Stand-in for the host platform: collection helpers.
package com.intellij.util.containers;

import com.intellij.openapi.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ContainerUtil {
  public static <T, V> List<V> map(Collection<? extends T> collection, Function<? super T, ? extends V> mapper) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapper.apply(t));
    return result;
  }

  /** Pairs the mapper answers null for are left out. */
  public static <T, K, V> Map<K, V> map2MapNotNull(Collection<? extends T> collection,
                                                    Function<? super T, ? extends Pair<? extends K, ? extends V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      Pair<? extends K, ? extends V> pair = mapper.apply(t);
      if (pair != null) result.put(pair.first, pair.second);
    }
    return result;
  }

  /** Same size and the same element instances at each index. */
  public static <T> boolean equalsIdentity(List<? extends T> list1, List<? extends T> list2) {
    if (list1.size() != list2.size()) return false;
    for (int i = 0; i < list1.size(); i++) {
      if (list1.get(i) != list2.get(i)) return false;
    }
    return true;
  }
}
