// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.java;

import org.jetbrains.jps.incremental.ModuleBuildTarget;

import java.io.File;

public record JavaSourceRootDescriptor(File getRootFile, ModuleBuildTarget getTarget) {
}
