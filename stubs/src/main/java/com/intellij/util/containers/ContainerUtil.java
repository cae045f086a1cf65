// Stand-in for the host's utility class.
package com.intellij.util.containers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ContainerUtil extends ContainerUtilRt {
  public static <T> List<T> newSmartList() {
    return newArrayList();
  }

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<>();
  }

  public static <T> HashSet<T> newHashSet() {
    return new HashSet<>();
  }

  public static <T> HashSet<T> newHashSet(Collection<? extends T> items) {
    return new HashSet<>(items);
  }

  public static <T> void addIfNotNull(Collection<? super T> result, T element) {
    if (element != null) result.add(element);
  }
}
