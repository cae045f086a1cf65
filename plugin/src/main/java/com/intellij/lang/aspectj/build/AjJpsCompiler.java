/*
 * Runs the AspectJ compiler in-process for one module chunk of a JPS build and turns its results
 * into compiled-class registrations and dependency data. build() picks full or incremental mode,
 * compares the aspect-path hashes stored in the index with the current ones, assembles an ajc
 * command line and runs a subclassed AjBuildManager under a process-wide lock. The manager's
 * adapter records which sources hold aspects on a full build and aborts an incremental build that
 * touches an aspect. Its requestor maps each error-free source to its class files. After a full
 * non-test build a hash of the aspect outputs is stored, and modules that list this one on their
 * aspect path are marked dirty for the next round.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.compiler.instrumentation.FailSafeClassReader;
import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ContainerUtilRt;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.ajdt.ajc.BuildArgParser;
import org.aspectj.ajdt.internal.compiler.ICompilerAdapter;
import org.aspectj.ajdt.internal.compiler.ast.AspectDeclaration;
import org.aspectj.ajdt.internal.core.builder.AjBuildConfig;
import org.aspectj.ajdt.internal.core.builder.AjBuildManager;
import org.aspectj.bridge.IMessageHandler;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.org.eclipse.jdt.internal.compiler.ClassFile;
import org.aspectj.org.eclipse.jdt.internal.compiler.CompilationResult;
import org.aspectj.org.eclipse.jdt.internal.compiler.ICompilerRequestor;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.Annotation;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.CompilationUnitDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.ast.TypeDeclaration;
import org.aspectj.org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.aspectj.org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.aspectj.org.eclipse.jdt.internal.compiler.problem.AbortCompilation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.ProjectPaths;
import org.jetbrains.jps.builders.BuildTarget;
import org.jetbrains.jps.builders.impl.BuildTargetChunk;
import org.jetbrains.jps.builders.java.JavaBuilderUtil;
import org.jetbrains.jps.builders.java.dependencyView.Callbacks;
import org.jetbrains.jps.incremental.BinaryContent;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.CompiledClass;
import org.jetbrains.jps.incremental.FSOperations;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.fs.CompilationRound;
import org.jetbrains.jps.incremental.java.JavaBuilder;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.incremental.messages.ProgressMessage;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.JpsJavaModuleType;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.org.objectweb.asm.ClassReader;
import org.jetbrains.org.objectweb.asm.ClassVisitor;
import org.jetbrains.org.objectweb.asm.Opcodes;

public class AjJpsCompiler {

  /**
   * Shared by every instance so that only one ajc batch build runs at a time in this process.
   */
  private static final Object ourLock = new Object();
  /**
   * Chunks that returned CHUNK_REBUILD_REQUIRED; the next build() for such a chunk removes its
   * entry and runs as a full build. The set is static and shared by all instances, hence the
   * synchronized wrapper.
   */
  private static final Set<ModuleChunk> ourChunksToRebuild = Collections.synchronizedSet(ContainerUtil.<ModuleChunk>newHashSet());
  /**
   * Maps a file to its path so classpath collections can be joined with the platform path
   * separator.
   */
  private static final Function<File, String> FILE_PATH = new Function<File, String>() {
    public String fun(File file) {
      return file.getPath();
    }
  };
  private final CompileContext myContext;
  private final AjAspectPathIndex myIndex;
  private final ModuleChunk myChunk;
  private final List<File> myToCompile;
  private final ModuleBuildTarget myTarget;
  private final AjCompilerSettings myCompilerSettings;
  private final ModuleLevelBuilder.OutputConsumer myOutputConsumer;
  /**
   * May be null; the methods below that read it check for null first.
   */
  private final AjModuleSettings myModuleSettings;

  public AjJpsCompiler(@NotNull CompileContext context,
                       @NotNull AjAspectPathIndex index,
                       @NotNull ModuleChunk chunk,
                       @NotNull List<File> toCompile,
                       @NotNull ModuleBuildTarget target,
                       @NotNull AjCompilerSettings settings,
                       @NotNull ModuleLevelBuilder.OutputConsumer consumer) {
    myContext = context;
    myIndex = index;
    myChunk = chunk;
    myToCompile = toCompile;
    myTarget = target;
    myCompilerSettings = settings;
    myOutputConsumer = consumer;
    myModuleSettings = AjJpsModuleSettings.getSettings(target.getModule());
  }

  /**
   * Returns OK, ABORT when ajc reported errors, CHUNK_REBUILD_REQUIRED when the aspect path or an
   * aspect changed during an incremental build, and ADDITIONAL_PASS_REQUIRED when dependent
   * modules were marked dirty.
   */
  public ModuleLevelBuilder.ExitCode build() throws ProjectBuildException, IOException {
    myContext.processMessage(new ProgressMessage(AjJpsBundle.message("aj.progress.loading")));
    // With nothing to compile, processOutput still runs with an empty map so the (empty) file list
    // and the dependency registrar are processed without invoking ajc.
    if (myToCompile.isEmpty()) {
      processOutput(ContainerUtil.newHashMap());
    }
    else {
      // remove() consumes the rebuild request, so a chunk sent back for rebuilding gets exactly
      // one forced full build.
      boolean fullBuild = myContext.getScope().isBuildForced(myTarget) || ourChunksToRebuild.remove(myChunk);
      if (!fullBuild) {
        Map<String, Long> lastUsed = getLastUsedAspectPath();
        Map<String, Long> current = getCurrentAspectPath();
        // The stored state also holds the module's own hash under the empty key, which
        // getLastUsedAspectPath drops, so only dependency modules are compared. Example: stored
        // {"" : 42, lib : 7} and current {lib : 9} become {lib : 7} vs {lib : 9}, so the chunk is
        // rebuilt.
        if (!lastUsed.equals(current)) {
          AjBuilderBase.LOG.debug("aspect path changed, rebuilding chunk");
          ourChunksToRebuild.add(myChunk);
          return ModuleLevelBuilder.ExitCode.CHUNK_REBUILD_REQUIRED;
        }
      }
      List<String> command = getCommand();
      if (AjBuilderBase.LOG.isDebugEnabled()) {
        AjBuilderBase.LOG.debug("command: " + command);
      }
      // The handler is told whether weave info was requested so it can treat those messages
      // accordingly.
      AjCompilerMessageHandler mh = new AjCompilerMessageHandler(myContext, command.contains("-showWeaveInfo"));
      String targetDir = AjBuilderBase.getTargetDir(myTarget);
      MyAjBuildManager manager = new MyAjBuildManager(mh, myContext, fullBuild, targetDir);
      // True only when an incremental build met an aspect and aborted; the partial output is then
      // discarded in favour of a full rebuild.
      boolean aspectsChanged = doBuild(mh, manager, ArrayUtil.toStringArray(command));
      if (aspectsChanged) {
        AjBuilderBase.LOG.debug("aspect update detected, rebuilding chunk");
        ourChunksToRebuild.add(myChunk);
        return ModuleLevelBuilder.ExitCode.CHUNK_REBUILD_REQUIRED;
      }
      // Runs before the error check, so sources that compiled cleanly are registered even when
      // others failed.
      processOutput(manager.myOutputMap);
      boolean nextPass = false;
      // Only full production builds refresh the index, since only they collect the complete list
      // of aspect sources.
      if (fullBuild && !myTarget.isTests()) {
        String name = myTarget.getModule().getName();
        long oldHash = myIndex.getSelfHash(name);
        Map<String, Long> hashes = getCurrentAspectPath();
        long newHash = computeHash(manager.myAspects, manager.myOutputMap);
        // The empty key cannot clash with a module name and holds this module's own output hash.
        hashes.put("", newHash);
        myIndex.update(name, hashes);
        // A changed self hash means modules weaving with this one are stale and must be
        // recompiled.
        if (newHash != oldHash) {
          nextPass = forceRebuildDependent(name);
        }
      }
      if (mh.hasErrors()) {
        return ModuleLevelBuilder.ExitCode.ABORT;
      }
      if (nextPass) {
        return ModuleLevelBuilder.ExitCode.ADDITIONAL_PASS_REQUIRED;
      }
    }
    return ModuleLevelBuilder.ExitCode.OK;
  }

  /**
   * Returns the stored dependency hashes without the self-hash entry, or an empty map when the
   * index has no state for the module.
   */
  private Map<String, Long> getLastUsedAspectPath() throws IOException {
    Map<String, Long> hashes = ContainerUtil.newHashMap();
    Map<String, Long> state = myIndex.getState(myTarget.getModule().getName());
    if (state != null) {
      for (Map.Entry<String, Long> entry : state.entrySet()) {
        if (!entry.getKey().isEmpty()) {
          hashes.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return hashes;
  }

  /**
   * Only module entries that resolve to Java modules count; each maps to that module's self hash
   * as last recorded in the index.
   */
  private Map<String, Long> getCurrentAspectPath() throws IOException {
    Map<String, Long> hashes = ContainerUtil.newHashMap();
    if (myModuleSettings != null) {
      for (AjPathEntries.Entry entry : myModuleSettings.aspectPath) {
        if (entry instanceof AjPathEntries.ModuleEntry) {
          JpsModule module = ((AjPathEntries.ModuleEntry)entry).resolve();
          if (module != null && module.getModuleType() instanceof JpsJavaModuleType) {
            String name = module.getName();
            hashes.put(name, myIndex.getSelfHash(name));
          }
        }
      }
    }
    return hashes;
  }

  /**
   * Order: filtered ajc options, the Java builder's options, output settings, boot classpath,
   * classpath, aspect path, then the source files last.
   */
  private List<String> getCommand() {
    List<String> command = ContainerUtilRt.newArrayList();
    AjCompilerSettings.addFilteredCompilerOptions(command, myCompilerSettings);

    ProcessorConfigProfile profile = null;
    if (myCompilerSettings.aptOptionsEnabled) {
      JpsProject project = myContext.getProjectDescriptor().getProject();
      JpsJavaCompilerConfiguration compilerConfig = JpsJavaExtensionService.getInstance().getCompilerConfiguration(project);
      Set<JpsModule> modules = myChunk.getModules();
      // An annotation-processing profile is looked up only for a single-module chunk; otherwise
      // null is passed on.
      if (compilerConfig != null && modules.size() == 1) {
        JpsModule module = modules.iterator().next();
        profile = compilerConfig.getAnnotationProcessingProfile(module);
      }
    }
    JavaBuilder.addCompilationOptions(command, myContext, myChunk, profile);

    command.add("-verbose");
    command.add("-d");
    command.add(AjBuilderBase.getTargetDir(myTarget));

    Collection<File> bootClassPath = ProjectPaths.getPlatformCompilationClasspath(myChunk, false);
    if (!bootClassPath.isEmpty()) {
      command.add("-bootclasspath");
      command.add(StringUtil.join(bootClassPath, FILE_PATH, File.pathSeparator));
    }

    Collection<File> classPath = ProjectPaths.getCompilationClasspath(myChunk, false);
    // A non-empty configured ajc path is appended to the compile classpath.
    if (!myCompilerSettings.ajcPath.isEmpty()) {
      classPath.add(new File(myCompilerSettings.ajcPath));
    }
    if (!classPath.isEmpty()) {
      command.add("-classpath");
      command.add(StringUtil.join(classPath, FILE_PATH, File.pathSeparator));
    }

    List<String> aspectPath = AjBuilderBase.getAspectPath(myTarget, myModuleSettings);
    if (!aspectPath.isEmpty()) {
      command.add("-aspectpath");
      command.add(StringUtil.join(aspectPath, File.pathSeparator));
    }

    // Each source is passed as a plain argument after all options.
    for (File file : myToCompile) {
      command.add(file.getPath());
    }
    return command;
  }

  /**
   * Parses the argument array into a build configuration, runs the batch build, and reports
   * whether the manager asked for a full rebuild. Argument errors or a missing source list surface
   * as ProjectBuildException.
   */
  private static boolean doBuild(AjCompilerMessageHandler mh, MyAjBuildManager manager, String[] args) throws
                                                                                                       ProjectBuildException,
                                                                                                       IOException {
    BuildArgParser parser = new BuildArgParser(mh);
    final AjBuildConfig config = parser.genBuildConfig(args);
    if (mh.hasErrors()) {
      throw new ProjectBuildException("Internal error: bad args");
    }
    if (!config.hasSources()) {
      throw new ProjectBuildException("Internal error: no sources");
    }
    config.setGenerateModelMode(true);

    synchronized (ourLock) { // one ajc batch build at a time
      manager.batchBuild(config, mh);
    }
    return manager.myRebuildRequested;
  }

  /**
   * Registers the whole file list as compiled this round, then marks each source present in the
   * map as successfully compiled and hands every one of its class files to the output consumer and
   * the dependency registrar. Sources left out of the map stay unmarked.
   */
  private void processOutput(Map<String, Collection<String>> map) throws IOException {
    JavaBuilderUtil.registerFilesToCompile(myContext, myToCompile);
    Callbacks.Backend callback = JavaBuilderUtil.getDependenciesRegistrar(myContext);
    for (Map.Entry<String, Collection<String>> entry : map.entrySet()) {
      String srcPath = entry.getKey();
      File srcFile = new File(srcPath);
      JavaBuilderUtil.registerSuccessfullyCompiled(myContext, srcFile);
      for (String outPath : entry.getValue()) {
        File outFile = new File(outPath);
        // The bytes are read back from disk because ajc has already written the class files to the
        // target directory.
        byte[] bytes = FileUtil.loadFileBytes(outFile);
        ClassReader reader = new FailSafeClassReader(bytes);
        CompiledClass compiledClass = new CompiledClass(outFile, srcFile, readClassName(reader), new BinaryContent(bytes));
        myOutputConsumer.registerCompiledClass(myTarget, compiledClass);
        // A failure while extracting dependencies only lowers precision, so it is logged and
        // reported as a warning on the source rather than failing the build.
        try {
          callback.associate(outPath, srcPath, reader);
        }
        catch (Throwable e) {
          String message = "Class dependency information may be incomplete! Error parsing generated class " + outPath;
          AjBuilderBase.LOG.info(message, e);
          myContext.processMessage(new CompilerMessage(
            AjBuilderBase.ID, BuildMessage.Kind.WARNING, message + "\n" + CompilerMessage.getTextFromThrowable(e), srcPath));
        }
      }
    }
  }

  /**
   * Folds path, modification time and length of every class file produced from an aspect source,
   * in aspect order, with the usual multiply-by-31 scheme and long overflow wrapping. Example: one
   * aspect with one file gives ((path.hashCode() * 31) + lastModified) * 31 + length. With no
   * aspects the result is 0.
   */
  private static long computeHash(List<String> aspects, Map<String, Collection<String>> map) {
    long hash = 0;
    for (String aspect : aspects) {
      // Aspect paths and map keys are both normalized with forward slashes, so this lookup
      // matches; aspects whose results had errors have no entry and are skipped.
      Collection<String> classFiles = map.get(aspect);
      if (classFiles != null) {
        for (String classFile : classFiles) {
          hash = hash * 31 + classFile.hashCode();
          File file = new File(classFile);
          hash = hash * 31 + file.lastModified();
          hash = hash * 31 + file.length();
        }
      }
    }
    return hash;
  }

  /**
   * Collects modules whose aspect path has a module entry with the given name, then walks the
   * sorted target chunks and marks each of their module targets, production and test alike, dirty
   * for the next compilation round. Returns true if any target was marked.
   */
  private boolean forceRebuildDependent(String name) throws IOException {
    Set<JpsModule> toRebuild = ContainerUtil.newHashSet();
    for (JpsModule module : myContext.getProjectDescriptor().getProject().getModules()) {
      AjModuleSettings settings = AjJpsModuleSettings.getSettings(module);
      if (settings != null) {
        for (AjPathEntries.Entry entry : settings.aspectPath) {
          if (entry instanceof AjPathEntries.ModuleEntry && name.equals(entry.getName())) {
            toRebuild.add(module);
          }
        }
      }
    }
    boolean rebuild = false;
    if (!toRebuild.isEmpty()) {
      for (BuildTargetChunk chunk : myContext.getProjectDescriptor().getBuildTargetIndex().getSortedTargetChunks(myContext)) {
        for (BuildTarget<?> target : chunk.getTargets()) {
          if (target instanceof ModuleBuildTarget) {
            JpsModule module = ((ModuleBuildTarget)target).getModule();
            if (toRebuild.contains(module)) {
              FSOperations.markDirty(
                myContext, CompilationRound.NEXT, new ModuleChunk(Collections.singleton((ModuleBuildTarget)target)), null);
              rebuild = true;
            }
          }
        }
      }
    }
    return rebuild;
  }

  /**
   * Visits only the class header, skipping code, frames and debug data, and converts the internal
   * name to dotted form, e.g. a/b/C becomes a.b.C.
   */
  private static String readClassName(ClassReader reader) {
    final Ref<String> nameRef = Ref.create();
    reader.accept(new ClassVisitor(Opcodes.ASM6) {
      @Override
      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        nameRef.set(name.replace('/', '.'));
      }
    }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
    return nameRef.get();
  }

  /**
   * Pure pass-through so an anonymous subclass can override acceptResult and still reach the
   * wrapped requestor.
   */
  private static class DelegatingCompilerRequestor implements ICompilerRequestor {
    private final ICompilerRequestor delegate;

    public DelegatingCompilerRequestor(ICompilerRequestor delegate) {
      this.delegate = delegate;
    }

    public void acceptResult(CompilationResult result) {
      delegate.acceptResult(result);
    }
  }

  /**
   * Forwards every compiler callback unchanged; MyAjBuildManager overrides only the hooks it
   * needs.
   */
  private static class DelegatingCompilerAdapter implements ICompilerAdapter {
    private final ICompilerAdapter delegate;

    public DelegatingCompilerAdapter(ICompilerAdapter original) {
      this.delegate = original;
    }

    public void afterDietParsing(CompilationUnitDeclaration[] units) {
      delegate.afterDietParsing(units);
    }

    public void beforeCompiling(ICompilationUnit[] sourceUnit) {
      delegate.beforeCompiling(sourceUnit);
    }

    public void afterCompiling(CompilationUnitDeclaration[] units) {
      delegate.afterCompiling(units);
    }

    @Override
    public void beforeProcessing(CompilationUnitDeclaration unit) {
      delegate.beforeProcessing(unit);
    }

    @Override
    public void afterProcessing(CompilationUnitDeclaration unit, int unitIndex) {
      delegate.afterProcessing(unit, unitIndex);
    }

    @Override
    public void beforeResolving(CompilationUnitDeclaration unit) {
      delegate.beforeResolving(unit);
    }

    @Override
    public void afterResolving(CompilationUnitDeclaration unit) {
      delegate.afterResolving(unit);
    }

    @Override
    public void beforeAnalysing(CompilationUnitDeclaration unit) {
      delegate.beforeAnalysing(unit);
    }

    @Override
    public void afterAnalysing(CompilationUnitDeclaration unit) {
      delegate.afterAnalysing(unit);
    }

    @Override
    public void beforeGenerating(CompilationUnitDeclaration unit) {
      delegate.beforeGenerating(unit);
    }

    @Override
    public void afterGenerating(CompilationUnitDeclaration unit) {
      delegate.afterGenerating(unit);
    }
  }

  /**
   * Collects, during batchBuild, the aspect source list and the source-to-class-files map that
   * build() reads afterwards, and flags when an incremental build must become a full one.
   */
  private static class MyAjBuildManager extends AjBuildManager {
    private static final String ASPECT_ANNO_NAME = "Aspect";
    /**
     * Descriptor form of the Aspect annotation type, compared with a resolved annotation's
     * signature.
     */
    private static final String ASPECT_ANNO_SIG = "L" + Aspect.class.getName().replace('.', '/') + ";";
    private final CompileContext myContext;
    private final boolean myFullBuild;
    private final String myTargetDir;
    /**
     * Set just before compilation is aborted; doBuild returns it.
     */
    private boolean myRebuildRequested = false;
    private final List<String> myAspects = ContainerUtil.newSmartList();
    private final Map<String, Collection<String>> myOutputMap = ContainerUtil.newHashMap();

    public MyAjBuildManager(IMessageHandler handler, CompileContext context, boolean fullBuild, String targetDir) {
      super(handler);
      myContext = context;
      myFullBuild = fullBuild;
      myTargetDir = targetDir;
    }

    @Override
    public ICompilerAdapter getAdapter(org.aspectj.org.eclipse.jdt.internal.compiler.Compiler forCompiler) {
      return new DelegatingCompilerAdapter(super.getAdapter(forCompiler)) {
        @Override
        public void afterDietParsing(CompilationUnitDeclaration[] units) {
          super.afterDietParsing(units);
          // Full builds record every source holding an aspect; incremental builds abort on the
          // first such source.
          if (myFullBuild) {
            for (CompilationUnitDeclaration unit : units) {
              if (!containAspect(unit.types)) {
                continue;
              }
              // Normalized the same way as the output map keys so computeHash can find its class
              // files.
              myAspects.add(FileUtil.toSystemIndependentName(new String(unit.getFileName())));
            }
          }
          else {
            // an aspect changed in an incremental build: abort and request a full rebuild
            for (CompilationUnitDeclaration unit : units) {
              if (containAspect(unit.types)) {
                myRebuildRequested = true;
                // Stops ajc at once; build() then answers CHUNK_REBUILD_REQUIRED and discards this
                // run's output.
                throw new AbortCompilation();
              }
            }
          }
        }

        @Override
        public void beforeProcessing(CompilationUnitDeclaration unit) {
          // Reports progress with the bare file name of each unit before it is processed.
          String name = new File(new String(unit.getFileName())).getName();
          myContext.processMessage(new ProgressMessage(AjJpsBundle.message("aj.progress.compiling", name)));
          super.beforeProcessing(unit);
        }
      };
    }

    @Override
    public ICompilerRequestor getBatchRequestor() {
      return new DelegatingCompilerRequestor(super.getBatchRequestor()) {
        @Override
        public void acceptResult(CompilationResult result) {
          // Results with errors are not recorded, so their sources are not marked compiled and
          // their class files are not registered.
          if (result != null && !result.hasErrors()) {
            Collection<String> targets = ContainerUtil.newSmartList();
            for (ClassFile file : result.getClassFiles()) {
              // Builds the output path from the target directory and the class file's internal
              // name, e.g. out plus a/b/C gives out/a/b/C.class.
              targets.add(FileUtil.toSystemIndependentName(myTargetDir + "/" + new String(file.fileName()) + ".class"));
            }
            myOutputMap.put(FileUtil.toSystemIndependentName(new String(result.getFileName())), targets);
          }
          // Called after recording so the default requestor still receives every result, including
          // failed ones.
          super.acceptResult(result);
        }
      };
    }

    /**
     * Searches top-level types and, recursively, their member types; a null array yields false.
     */
    private static boolean containAspect(TypeDeclaration[] types) {
      if (types != null) {
        for (TypeDeclaration type : types) {
          if (isAspect(type) || containAspect(type.memberTypes)) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * A type counts as an aspect when it is a native aspect declaration or carries the AspectJ
     * Aspect annotation.
     */
    private static boolean isAspect(TypeDeclaration type) {
      if (type instanceof AspectDeclaration) {
        return true;
      }
      if (type.annotations != null) {
        for (Annotation annotation : type.annotations) {
          // A cheap check on the simple name comes first; the resolved signature is then compared
          // so an unrelated annotation named Aspect does not match. Right after diet parsing the
          // annotations are not resolved yet: asking the type's binding for its annotation bits
          // resolves them. An annotation that does not resolve does not count.
          if (equals(annotation.type.getLastToken(), ASPECT_ANNO_NAME)) {
            if (annotation.resolvedType == null && type.binding != null) {
              type.binding.getAnnotationTagBits();
            }
            TypeBinding resolved = annotation.resolvedType;
            if (resolved != null && equals(resolved.signature(), ASPECT_ANNO_SIG)) {
              return true;
            }
          }
        }
      }
      return false;
    }

    /**
     * Compares a char array with a string without allocating; null or a length mismatch gives
     * false.
     */
    private static boolean equals(char[] chars, String string) {
      if (chars != null && chars.length == string.length()) {
        for (int i = 0; i < chars.length; i++) {
          if (chars[i] != string.charAt(i)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  }
}
