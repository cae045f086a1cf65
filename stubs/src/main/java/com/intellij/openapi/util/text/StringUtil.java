// Stand-in for the host's utility class.
package com.intellij.openapi.util.text;

import com.intellij.util.Function;

import java.util.Collection;
import java.util.StringJoiner;

public class StringUtil {
  public static <T> String join(Collection<? extends T> items, Function<? super T, String> f, String separator) {
    StringJoiner joiner = new StringJoiner(separator);
    // Unlike the platform's StringUtil.join, this stub keeps empty results and writes null ones as
    // "null".
    for (T item : items) joiner.add(f.fun(item));
    return joiner.toString();
  }

  public static String join(Collection<String> strings, String separator) {
    return String.join(separator, strings);
  }
}
