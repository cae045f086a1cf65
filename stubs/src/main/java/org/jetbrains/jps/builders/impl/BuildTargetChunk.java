// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.impl;

import org.jetbrains.jps.incremental.ModuleBuildTarget;

import java.util.Set;

public record BuildTargetChunk(Set<ModuleBuildTarget> getTargets) {
}
