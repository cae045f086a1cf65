// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

/** Builder categories in the order in which the host runs them on a chunk. */
public enum BuilderCategory {
  TRANSLATOR, CLASS_POST_PROCESSOR
}
