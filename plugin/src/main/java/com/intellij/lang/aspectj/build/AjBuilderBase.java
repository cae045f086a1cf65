/*
 * Serves as the shared entry point for AspectJ module builds: build() runs a fixed series of
 * checks and only then hands off to the subclass's doBuild(). The checks, in order, are that the
 * project's Java compiler id equals ID, that AspectJ compiler settings exist, and that the class
 * named at construction can be loaded. Each failed check after the first reports an error and
 * returns ABORT. Static helpers give a target's aspect path and output directory. getTargetDir
 * signals problems by throwing AjBuildException, which build() turns into an error message and
 * ABORT when it escapes doBuild.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.JpsJavaLibraryType;
import org.jetbrains.jps.model.java.JpsJavaModuleType;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.library.JpsLibraryRoot;
import org.jetbrains.jps.model.library.JpsOrderRootType;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.util.JpsPathUtil;

public abstract class AjBuilderBase extends ModuleLevelBuilder {
  public static final Logger LOG = Logger.getInstance(AjBuilderBase.class);

  public static final String ID = "ajc";

  /**
   * Loaded with Class.forName before every build; if it cannot be found, the error reports an
   * incorrect compiler path and quotes settings.ajcPath.
   */
  private final String myClassToCheck;

  public AjBuilderBase(@NotNull final BuilderCategory category, @NotNull final String classToCheck) {
    super(category);
    myClassToCheck = classToCheck;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return ID;
  }

  @Override
  public ExitCode build(@NotNull final CompileContext context,
                        @NotNull final ModuleChunk chunk,
                        @NotNull final DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                        @NotNull final ModuleLevelBuilder.OutputConsumer consumer)
    throws ProjectBuildException, IOException {

    final JpsProject project = context.getProjectDescriptor().getProject();
    final String compilerId = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project).getJavaCompilerId();
    // Returns NOTHING_DONE with no message, so this builder does nothing unless ajc is the
    // project's selected Java compiler.
    if (!ID.equals(compilerId)) return ExitCode.NOTHING_DONE;

    final AjCompilerSettings settings = AjJpsCompilerSettings.getSettings(project);
    // Missing settings are both logged as an internal error and shown as a build error before
    // aborting.
    if (settings == null) {
      final String message = "Compiler settings component not initialized for " + project;
      LOG.error(message);
      context.processMessage(error(message));
      return ExitCode.ABORT;
    }

    // check necessary classes available
    try {
      // Only availability matters; the loaded class itself is discarded.
      Class.forName(myClassToCheck);
    }
    catch (final ClassNotFoundException e) {
      context.processMessage(error(AjJpsBundle.message("aj.compiler.path.incorrect", settings.ajcPath)));
      return ExitCode.ABORT;
    }

    // AjBuildException is unchecked, so it can be thrown anywhere below doBuild; here it becomes
    // an ERROR message and ABORT instead of propagating, while ProjectBuildException and
    // IOException pass through unchanged.
    try {
      return doBuild(context, chunk, holder, consumer, settings);
    }
    catch (final AjBuildException e) {
      context.processMessage(error(e.getMessage()));
      return ExitCode.ABORT;
    }
  }

  /**
   * build() calls this only after the compiler id, settings and class checks above have passed, so
   * settings is non-null here.
   */
  public abstract ExitCode doBuild(@NotNull CompileContext context,
                                   @NotNull ModuleChunk chunk,
                                   @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                                   @NotNull ModuleLevelBuilder.OutputConsumer consumer,
                                   @NotNull AjCompilerSettings settings) throws ProjectBuildException, IOException, AjBuildException;

  /**
   * Returns an empty list when moduleSettings is null. For a test target the module's production
   * output comes first, then the configured aspectPath entries in their order; for example, a test
   * target with aspectPath [libA] yields [production output, each compiled root of libA].
   */
  @NotNull
  public static List<String> getAspectPath(@NotNull final ModuleBuildTarget target, @Nullable final AjModuleSettings moduleSettings) {
    final List<String> paths = ContainerUtil.newSmartList();
    if (moduleSettings != null) {
      if (target.isTests()) {
        ContainerUtil.addIfNotNull(paths, getModuleOutputPath(target.getModule()));
      }
      addPaths(paths, moduleSettings.aspectPath);
    }
    return paths;
  }

  /**
   * Entries that do not resolve, and libraries or modules not of Java type, are skipped without
   * notice. A library contributes each of its compiled roots, and a module contributes its
   * production output if one is set. Duplicates are kept.
   */
  private static void addPaths(final List<String> paths, final List<AjPathEntries.Entry> entries) {
    for (final AjPathEntries.Entry entry : entries) {
      if (entry instanceof AjPathEntries.LibraryEntry) {
        final JpsLibrary library = ((AjPathEntries.LibraryEntry)entry).resolve();
        if (library != null && library.getType() instanceof JpsJavaLibraryType) {
          for (final JpsLibraryRoot root : library.getRoots(JpsOrderRootType.COMPILED)) {
            paths.add(JpsPathUtil.urlToOsPath(root.getUrl()));
          }
        }
      }
      else if (entry instanceof AjPathEntries.ModuleEntry) {
        final JpsModule module = ((AjPathEntries.ModuleEntry)entry).resolve();
        if (module != null && module.getModuleType() instanceof JpsJavaModuleType) {
          ContainerUtil.addIfNotNull(paths, getModuleOutputPath(module));
        }
      }
    }
  }

  /**
   * Passing false selects the production, not test, output URL; the result is null when none is
   * configured, and callers drop it through addIfNotNull.
   */
  private static String getModuleOutputPath(final JpsModule module) {
    final String outputUrl = JpsJavaExtensionService.getInstance().getOutputUrl(module, false);
    return outputUrl != null ? JpsPathUtil.urlToOsPath(outputUrl) : null;
  }

  /**
   * Creates the directory on demand; a path that exists as a regular file fails both isDirectory
   * and mkdirs, so it also throws.
   */
  @NotNull
  public static String getTargetDir(@NotNull final ModuleBuildTarget target) {
    final File outputDir = target.getOutputDir();
    if (outputDir == null) {
      throw new AjBuildException("missing output dir for target '" + target + "'");
    }
    if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
      throw new AjBuildException("unable to create output directory '" + outputDir + "'");
    }
    return outputDir.getPath();
  }

  /**
   * The message carries ID as the compiler name and no file location.
   */
  public static BuildMessage error(final String text) {
    return new CompilerMessage(ID, BuildMessage.Kind.ERROR, text);
  }

  /**
   * Being a RuntimeException, it needs no throws clause in callers; build() catches it around
   * doBuild and reports only its message.
   */
  public static class AjBuildException extends RuntimeException {
    public AjBuildException(@NotNull final String message) {
      super(message);
    }
  }
}
