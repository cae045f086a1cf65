// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.java.dependencyView;

import org.objectweb.asm.ClassReader;

public interface Callbacks {
  interface Backend {
    void associate(String classFileName, String sourceFileName, ClassReader reader);
  }
}
