/*
 * Runs as a JPS translator that compiles a chunk's dirty .java and .aj sources with ajc, or hands
 * them to the Java builder. buildStarted opens an aspect-path index in the project's data storage
 * and buildFinished closes it. doBuild relies on that index being open and passes it to
 * AjJpsCompiler for each target. It delegates to javac when the settings ask for it and no module
 * in the chunk needs full AspectJ compilation. Otherwise it accepts only single-module chunks and
 * combines the per-target results into one exit code.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ContainerUtilRt;

import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.FileProcessor;
import org.jetbrains.jps.builders.impl.java.JavacCompilerTool;
import org.jetbrains.jps.builders.java.JavaBuilderUtil;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.BuilderRegistry;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.FSOperations;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.fs.CompilationRound;
import org.jetbrains.jps.incremental.java.JavaBuilder;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.module.JpsModule;

public class AjTranslatingBuilder extends AjBuilderBase {
  public static final String AJC_MAIN_CLASS = "org.aspectj.tools.ajc.Main";

  private static final List<String> COMPILABLE_FILE_EXTENSIONS = Arrays.asList("java", "aj");
  /**
   * Uses IntelliJ's path hashing strategy, so extension matching follows the file system's case
   * sensitivity.
   */
  private static final Set<String> SOURCE_EXTENSIONS = new THashSet<>(COMPILABLE_FILE_EXTENSIONS, FileUtil.PATH_HASHING_STRATEGY);

  private AjAspectPathIndex myIndex;

  public AjTranslatingBuilder() {
    super(BuilderCategory.TRANSLATOR, AJC_MAIN_CLASS);
  }

  @Override
  public void buildStarted(CompileContext context) {
    try {
      File root = context.getProjectDescriptor().dataManager.getDataPaths().getDataStorageRoot();
      myIndex = AjAspectPathIndex.PROVIDER.createStorage(root);
      // A forced rebuild of all Java modules drops the stored index data, so entries from earlier
      // builds are not reused.
      if (JavaBuilderUtil.isForcedRecompilationAllJavaModules(context)) {
        myIndex.clean();
      }
    }
    catch (IOException e) {
      // Storage errors are rethrown unchecked because this callback declares no checked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void buildFinished(CompileContext context) {
    try {
      myIndex.close();
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public ExitCode doBuild(@NotNull CompileContext context,
                          @NotNull ModuleChunk chunk,
                          @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                          @NotNull OutputConsumer consumer, @NotNull AjCompilerSettings settings)
    throws ProjectBuildException, IOException, AjBuildException {
    LOG.debug("chunk: " + chunk);

    List<File> toCompile = collectFiles(holder);
    // A change made up only of deleted sources still goes on to build rather than returning
    // NOTHING_DONE.
    if (toCompile.isEmpty() && !holder.hasRemovedFiles()) {
      LOG.debug("no files");
      return ExitCode.NOTHING_DONE;
    }

    Set<JpsModule> modules = chunk.getModules();
    // canDelegate fails only when some module has AspectJ settings with weaveOnly off, so modules
    // without settings never block delegation.
    if (settings.delegateToJavac && canDelegate(modules)) {
      List<ModuleLevelBuilder> builders = BuilderRegistry.getInstance().getBuilders(BuilderCategory.TRANSLATOR);
      for (ModuleLevelBuilder builder : builders) {
        if (builder instanceof JavaBuilder) {
          LOG.info("delegating to Java builder");
          JpsProject project = context.getProjectDescriptor().getProject();
          JpsJavaCompilerConfiguration cfg = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project);
          // Stores the project's Javac options under this builder's ID before the Java builder
          // runs with a javac tool.
          cfg.setCompilerOptions(ID, cfg.getCompilerOptions("Javac"));
          return ((JavaBuilder)builder).doBuild(context, chunk, holder, consumer, new JavacCompilerTool());
        }
      }

      // Reached only when no registered translator is a JavaBuilder.
      LOG.error("no Java builder among " + builders);
      context.processMessage(error("Internal error: Java builder missing"));
      return ExitCode.ABORT;
    }

    // Chunks of several modules are rejected, and the message names every module in the chunk.
    if (modules.size() > 1) {
      String names = ContainerUtilRt.map2List(modules, module -> module.getName()).toString();
      context.processMessage(error(AjJpsBundle.message("aj.too.many.modules", names)));
      return ExitCode.ABORT;
    }

    ExitCode result = ExitCode.NOTHING_DONE;
    for (ModuleBuildTarget target : chunk.getTargets()) {
      if (LOG.isDebugEnabled()) LOG.debug("starting ajc for target: " + target);
      ExitCode targetResult = new AjJpsCompiler(context, myIndex, chunk, toCompile, target, settings, consumer).build();
      if (LOG.isDebugEnabled()) LOG.debug("finished ajc for target: " + target + ", result: " + targetResult);
      // Keeps the exit code declared later in the ExitCode enum, since Enum.compareTo compares
      // declaration order.
      if (targetResult.compareTo(result) > 0) result = targetResult;
      // Remaining targets are skipped once the combined result is ABORT or CHUNK_REBUILD_REQUIRED.
      if (result == ExitCode.ABORT || result == ExitCode.CHUNK_REBUILD_REQUIRED) break;
    }

    if (result == ExitCode.CHUNK_REBUILD_REQUIRED) {
      // Every file of the chunk is marked dirty for the next compilation round, so the whole chunk
      // is compiled again.
      FSOperations.markDirtyRecursively(context, CompilationRound.NEXT, chunk);
    }

    return result;
  }

  private static List<File> collectFiles(DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder) throws IOException {
    List<File> files = ContainerUtil.newSmartList();
    holder.processDirtyFiles(new FileProcessor<JavaSourceRootDescriptor, ModuleBuildTarget>() {
      @Override
      public boolean apply(ModuleBuildTarget target, File file, JavaSourceRootDescriptor sourceRoot) throws IOException {
        if (isSourceFile(file)) files.add(file);
        // Returning true keeps processing going over every dirty file, and files with other
        // extensions are skipped.
        return true;
      }
    });
    return files;
  }

  public static boolean isSourceFile(File file) {
    // Only the text after the last dot is checked, so Foo.aj and Foo.java pass while Foo.class
    // does not.
    return SOURCE_EXTENSIONS.contains(FileUtilRt.getExtension(file.getName()));
  }

  private static boolean canDelegate(Set<JpsModule> modules) {
    for (JpsModule module : modules) {
      AjModuleSettings settings = AjJpsModuleSettings.getSettings(module);
      // A single module whose settings have weaveOnly off is enough to force compilation with ajc.
      if (settings != null && !settings.weaveOnly) return false;
    }

    return true;
  }

  @Override
  public List<String> getCompilableFileExtensions() {
    return COMPILABLE_FILE_EXTENSIONS;
  }
}
