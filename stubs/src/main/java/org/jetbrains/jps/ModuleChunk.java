// Stand-in for the host build process's API.
package org.jetbrains.jps;

import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.model.module.JpsModule;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModuleChunk {
  private final Set<ModuleBuildTarget> myTargets;
  private final Set<JpsModule> myModules = new LinkedHashSet<>();

  public ModuleChunk(Set<ModuleBuildTarget> targets) {
    myTargets = targets;
    for (ModuleBuildTarget target : targets) myModules.add(target.getModule());
  }

  public Set<ModuleBuildTarget> getTargets() {
    return myTargets;
  }

  public Set<JpsModule> getModules() {
    return myModules;
  }

  @Override
  public String toString() {
    return myTargets.toString();
  }
}
