// Stand-in for the host build process's API.
package org.jetbrains.jps.cmdline;

import org.jetbrains.jps.builders.impl.BuildTargetChunk;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.module.JpsModule;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProjectDescriptor {
  private final JpsProject myProject;
  private final BuildTargetIndex myBuildTargetIndex = new BuildTargetIndex();
  public final BuildDataManager dataManager;

  public ProjectDescriptor(JpsProject project, File dataStorageRoot) {
    myProject = project;
    dataManager = new BuildDataManager(new BuildDataPaths(dataStorageRoot));
  }

  public JpsProject getProject() {
    return myProject;
  }

  public BuildTargetIndex getBuildTargetIndex() {
    return myBuildTargetIndex;
  }

  public record BuildDataManager(BuildDataPaths getDataPaths) {
  }

  public record BuildDataPaths(File getDataStorageRoot) {
  }

  public class BuildTargetIndex {
    private List<BuildTargetChunk> myChunks;

    /**
     * Dependencies first; modules that depend on each other share a chunk, and the chunk of their
     * production targets comes before the chunk of their test targets.
     */
    public List<BuildTargetChunk> getSortedTargetChunks(CompileContext context) {
      if (myChunks == null) {
        myChunks = new ArrayList<>();
        Map<JpsModule, Integer> indices = new HashMap<>();
        Deque<JpsModule> stack = new ArrayDeque<>();
        // This stub orders only module production and test targets; the platform's index also
        // orders targets of other types, such as resources and artifacts.
        for (JpsModule module : myProject.getModules()) {
          if (!indices.containsKey(module)) connect(module, indices, stack);
        }
      }
      return myChunks;
    }

    /** Tarjan's strongly connected components: a component is complete once all it reaches is. */
    private int connect(JpsModule module, Map<JpsModule, Integer> indices, Deque<JpsModule> stack) {
      int index = indices.size();
      int low = index;
      indices.put(module, index);
      stack.push(module);
      for (JpsModule dependency : module.dependencies) {
        if (!indices.containsKey(dependency)) low = Math.min(low, connect(dependency, indices, stack));
        else if (stack.contains(dependency)) low = Math.min(low, indices.get(dependency));
      }
      if (low == index) {
        Set<JpsModule> component = new LinkedHashSet<>();
        JpsModule member;
        do {
          member = stack.pop();
          component.add(member);
        }
        while (member != module);
        addChunk(component, false);
        addChunk(component, true);
      }
      return low;
    }

    private void addChunk(Set<JpsModule> modules, boolean tests) {
      Set<ModuleBuildTarget> targets = new LinkedHashSet<>();
      for (JpsModule module : modules) {
        if (!tests || !module.testRoots.isEmpty()) targets.add(new ModuleBuildTarget(module, tests));
      }
      if (!targets.isEmpty()) myChunks.add(new BuildTargetChunk(targets));
    }
  }
}
