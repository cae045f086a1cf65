// Stand-in for the host's utility class.
package com.intellij.util.containers;

import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContainerUtilRt {
  public static <T> ArrayList<T> newArrayList() {
    return new ArrayList<>();
  }

  public static <T, V> List<V> map2List(Collection<? extends T> collection, Function<? super T, ? extends V> mapper) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapper.fun(t));
    return result;
  }
}
