// Stand-in for the host's utility class.
package com.intellij.util;

import java.util.Collection;

public class ArrayUtil {
  public static String[] toStringArray(Collection<String> collection) {
    return collection.toArray(new String[0]);
  }
}
