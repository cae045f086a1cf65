/*
 * Reads one module's AspectJ settings, kept as a child of the module's element container under
 * this class's ROLE key; gives null when that module has nothing stored under it.
 */
package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * Where the project model holds a module's AspectJ settings.
 */
public class AjJpsModuleSettings {
  public static final JpsElementChildRole<AjModuleSettings> ROLE = new JpsElementChildRole<>();

  @Nullable
  public static AjModuleSettings getSettings(@NotNull JpsModule module) {
    return module.getContainer().getChild(ROLE);
  }
}
