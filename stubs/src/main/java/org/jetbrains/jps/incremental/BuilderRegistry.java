// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.incremental.java.JavaBuilder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class BuilderRegistry {
  private static final BuilderRegistry INSTANCE = new BuilderRegistry();
  private final Map<BuilderCategory, List<ModuleLevelBuilder>> myBuilders = new EnumMap<>(BuilderCategory.class);

  private BuilderRegistry() {
    getBuilders(BuilderCategory.TRANSLATOR).add(new JavaBuilder());
    for (BuilderService service : ServiceLoader.load(BuilderService.class)) {
      for (ModuleLevelBuilder builder : service.createModuleLevelBuilders()) getBuilders(builder.getCategory()).add(builder);
    }
  }

  public static BuilderRegistry getInstance() {
    return INSTANCE;
  }

  public List<ModuleLevelBuilder> getBuilders(BuilderCategory category) {
    return myBuilders.computeIfAbsent(category, c -> new ArrayList<>());
  }
}
