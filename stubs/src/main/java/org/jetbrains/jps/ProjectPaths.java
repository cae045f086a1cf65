// Stand-in for the host build process's API.
package org.jetbrains.jps;

import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.library.JpsLibraryRoot;
import org.jetbrains.jps.model.library.JpsOrderRootType;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.util.JpsPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProjectPaths {
  /**
   * The chunk's own outputs (for a test target, its production output too), then the production
   * outputs and library roots of every module the chunk depends on, directly or through others.
   */
  public static Collection<File> getCompilationClasspath(ModuleChunk chunk, boolean excludeMainModuleOutput) {
    // excludeMainModuleOutput is ignored in this stub, so the chunk's own outputs are always
    // included. In JPS, true leaves them out.
    Set<File> classpath = new LinkedHashSet<>();
    for (ModuleBuildTarget target : chunk.getTargets()) {
      classpath.add(target.getOutputDir());
      Set<JpsModule> modules = new LinkedHashSet<>(List.of(target.getModule()));
      modules.addAll(getDependencies(target.getModule()));
      for (JpsModule module : modules) {
        classpath.add(new ModuleBuildTarget(module, false).getOutputDir());
        for (JpsLibrary library : module.libraries) {
          for (JpsLibraryRoot root : library.getRoots(JpsOrderRootType.COMPILED)) classpath.add(new File(JpsPathUtil.urlToOsPath(root.getUrl())));
        }
      }
    }
    classpath.remove(null);
    return classpath;
  }

  public static Collection<File> getPlatformCompilationClasspath(ModuleChunk chunk, boolean excludeMainModuleOutput) {
    List<File> platform = new ArrayList<>();
    platform.add(new File(System.getProperty("java.home"), "lib/jrt-fs.jar"));
    return platform;
  }

  /** Every module that the given one depends on, directly or through others. */
  public static Set<JpsModule> getDependencies(JpsModule module) {
    Set<JpsModule> result = new LinkedHashSet<>();
    List<JpsModule> queue = new ArrayList<>(module.dependencies);
    while (!queue.isEmpty()) {
      JpsModule dependency = queue.remove(0);
      if (result.add(dependency)) queue.addAll(dependency.dependencies);
    }
    return result;
  }
}
