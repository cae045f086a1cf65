/*
 * Reads the project's AspectJ compiler settings, kept as a child of the project's element
 * container under the one shared ROLE key; gives null when nothing was stored there.
 */
package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsElementChildRole;
import org.jetbrains.jps.model.JpsProject;

/**
 * Where the project model holds the AspectJ compiler settings.
 */
public class AjJpsCompilerSettings {
  public static final JpsElementChildRole<AjCompilerSettings> ROLE = new JpsElementChildRole<>();

  @Nullable
  public static AjCompilerSettings getSettings(@NotNull JpsProject project) {
    return project.getContainer().getChild(ROLE);
  }
}
