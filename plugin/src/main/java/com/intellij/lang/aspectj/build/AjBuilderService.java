/*
 * Gives the host one new AjTranslatingBuilder and one new AjWeavingBuilder each time it asks for
 * module-level builders; their categories decide when each runs.
 */
package com.intellij.lang.aspectj.build;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.incremental.BuilderService;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;

/**
 * Hands the host the plug-in's builders; registered under META-INF/services.
 */
public class AjBuilderService extends BuilderService {
  @NotNull
  @Override
  public List<? extends ModuleLevelBuilder> createModuleLevelBuilders() {
    return Arrays.asList(new AjTranslatingBuilder(), new AjWeavingBuilder());
  }
}
