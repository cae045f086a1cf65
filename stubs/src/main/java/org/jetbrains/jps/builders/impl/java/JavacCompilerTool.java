// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.impl.java;

/** Selects the JDK's own compiler (javax.tools) for JavaBuilder.doBuild. */
public class JavacCompilerTool {
}
