// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental.fs;

public enum CompilationRound {
  CURRENT, NEXT
}
