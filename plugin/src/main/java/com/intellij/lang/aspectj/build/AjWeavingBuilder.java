/*
 * Weaves, after javac, the classes of weave-only modules in a project whose AspectJ settings
 * delegate compiling to javac. It is registered as a class post-processor and hands AjBuilderBase
 * the name of the weaver class it relies on.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ProjectBuildException;

/**
 * Class post-processor that weaves the classes javac compiled for weave-only modules, which
 * AjTranslatingBuilder hands to javac while delegation is on.
 */
public class AjWeavingBuilder extends AjBuilderBase {
  public static final String WEAVING_ADAPTOR_CLASS = "org.aspectj.weaver.tools.WeavingAdaptor";

  public AjWeavingBuilder() {
    super(BuilderCategory.CLASS_POST_PROCESSOR, WEAVING_ADAPTOR_CLASS);
  }

  @Override
  public ExitCode doBuild(@NotNull CompileContext context,
                          @NotNull ModuleChunk chunk,
                          @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                          @NotNull OutputConsumer consumer, @NotNull AjCompilerSettings settings)
    throws ProjectBuildException, IOException, AjBuildException {
    ExitCode result = ExitCode.NOTHING_DONE;
    // Without delegation nothing is woven here, and the result stays NOTHING_DONE.
    if (settings.delegateToJavac) {
      for (ModuleBuildTarget target : chunk.getTargets()) {
        AjModuleSettings moduleSettings = AjJpsModuleSettings.getSettings(target.getModule());
        // Targets of modules without AspectJ settings, or not weave-only, are skipped.
        if (moduleSettings != null && moduleSettings.weaveOnly) {
          ExitCode targetResult = new AjJpsWeaver(context, chunk, consumer, target, settings).build();
          // Across targets the result is the exit code declared latest in the enum among those
          // returned, starting from NOTHING_DONE.
          if (targetResult.compareTo(result) > 0) result = targetResult;
        }
      }
    }
    return result;
  }
}
