// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import java.util.List;

/** A plug-in's entry point, found by java.util.ServiceLoader. */
public abstract class BuilderService {
  public abstract List<? extends ModuleLevelBuilder> createModuleLevelBuilders();
}
