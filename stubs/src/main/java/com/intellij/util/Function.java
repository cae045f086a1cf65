// Stand-in for the host's utility class.
package com.intellij.util;

public interface Function<Param, Result> {
  Result fun(Param param);
}
