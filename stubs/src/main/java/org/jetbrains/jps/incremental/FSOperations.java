// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.ProjectPaths;
import org.jetbrains.jps.builders.impl.BuildTargetChunk;
import org.jetbrains.jps.incremental.fs.CompilationRound;
import org.jetbrains.jps.model.module.JpsModule;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;

public class FSOperations {
  /** Marks every source file of the chunk's targets (accepted by the filter, when given) dirty. */
  public static void markDirty(CompileContext context, CompilationRound round, ModuleChunk chunk, FileFilter filter) throws IOException {
    for (ModuleBuildTarget target : chunk.getTargets()) {
      for (File file : target.getSourceFiles()) {
        if (filter == null || filter.accept(file)) context.markedFiles.computeIfAbsent(target, t -> new HashSet<>()).add(file);
      }
    }
  }

  /** Marks the chunk and every target that depends on it, directly or through others. */
  public static void markDirtyRecursively(CompileContext context, CompilationRound round, ModuleChunk chunk) throws IOException {
    for (BuildTargetChunk targetChunk : context.getProjectDescriptor().getBuildTargetIndex().getSortedTargetChunks(context)) {
      for (ModuleBuildTarget target : targetChunk.getTargets()) {
        JpsModule module = target.getModule();
        if (chunk.getTargets().contains(target) || target.isTests() && chunk.getModules().contains(module) ||
            !Collections.disjoint(ProjectPaths.getDependencies(module), chunk.getModules())) {
          markDirty(context, round, new ModuleChunk(Collections.singleton(target)), null);
        }
      }
    }
  }
}
