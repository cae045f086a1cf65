// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.java;

public enum JpsJavaModuleType {
  INSTANCE
}
