/*
 * Loads a project description from a properties file, turns it into a build model, and runs every
 * registered module-level builder over it the way a host build process would. Source files are
 * compared with the modification stamps saved by the last successful build. Changed or new files
 * go into the context's marked files, and vanished ones go into a per-target removed map. Chunks
 * are then built in passes until both maps are empty, and builders may refill the marked files
 * between passes. Builders hear of the start before any pass and of the finish in every case,
 * while new stamps are written only when no builder aborted.
 */
package com.intellij.lang.aspectj.build.example;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.BuildTarget;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.FileProcessor;
import org.jetbrains.jps.builders.impl.BuildTargetChunk;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.cmdline.ProjectDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.BuilderRegistry;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.CompiledClass;
import org.jetbrains.jps.incremental.FSOperations;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ModuleLevelBuilder.ExitCode;
import org.jetbrains.jps.incremental.fs.CompilationRound;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * The host's part: builds the project described in a properties file with every registered
 * builder, as the host build process runs them, and prints every message.
 * Usage: AjBuildExample project.properties [rebuild]
 */
public class AjBuildExample {
  public static void main(String[] args) throws Exception {
    // Only an exact second argument "rebuild" forces a full rebuild; any further arguments are
    // ignored.
    boolean rebuild = args.length > 1 && args[1].equals("rebuild");
    // The exit status is 0 for a finished build and 1 when a builder aborted; each message is
    // printed through its toString.
    System.exit(build(new File(args[0]), rebuild, System.out::println) ? 0 : 1);
  }

  /**
   * Builds the described project; returns false when a builder aborted.
   */
  public static boolean build(File description, boolean rebuild, Consumer<BuildMessage> messages) throws Exception {
    Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(description.toPath())) {
      properties.load(reader);
    }
    // Relative paths in the description resolve against its directory, and all build data goes to
    // out/.build beneath it.
    File base = description.getAbsoluteFile().getParentFile();
    File dataRoot = new File(base, "out/.build");
    JpsProject project = createProject(properties, base);
    ProjectDescriptor descriptor = new ProjectDescriptor(project, dataRoot);

    // Stamps of the source files as last built; the project was never built when there are none.
    File stampsFile = new File(dataRoot, "stamps.properties");
    Properties stamps = new Properties();
    if (stampsFile.isFile()) {
      try (Reader reader = Files.newBufferedReader(stampsFile.toPath())) {
        stamps.load(reader);
      }
    }
    // The scope becomes a full rebuild on request or when no stamps were read, and in that case
    // every source file is marked below whatever its stamp.
    CompileContext context = new CompileContext(descriptor, rebuild || stamps.isEmpty(), messages);
    List<BuildTargetChunk> chunks = descriptor.getBuildTargetIndex().getSortedTargetChunks(context);
    Map<ModuleBuildTarget, Set<File>> removed = new HashMap<>();
    Properties newStamps = new Properties();
    for (BuildTargetChunk targetChunk : chunks) {
      for (ModuleBuildTarget target : targetChunk.getTargets()) {
        // The separator is appended so the prefix test stays within the root: for root app/src, a
        // stamp for app/src2/X.java does not start with app/src/ and is not charged to this
        // target.
        String root = sourceRoot(target).getPath() + File.separator;
        for (String path : stamps.stringPropertyNames()) {
          // A stamped path under this root that no longer exists counts as removed for this
          // target; later, builders learn only that something was removed.
          if (path.startsWith(root) && !new File(path).exists()) removed.computeIfAbsent(target, t -> new HashSet<>()).add(new File(path));
        }
        for (File file : target.getSourceFiles()) {
          // The stamp is the modification time in milliseconds as text, so any difference, earlier
          // or later, counts as a change. A new file has no old stamp, compares against null and
          // is marked.
          String stamp = String.valueOf(file.lastModified());
          // Every current source file is stamped whether marked or not, so deleted files drop out
          // of the next stamps file.
          newStamps.setProperty(file.getPath(), stamp);
          if (context.getScope().isRebuild() || !stamp.equals(stamps.getProperty(file.getPath()))) {
            context.markedFiles.computeIfAbsent(target, t -> new HashSet<>()).add(file);
          }
        }
      }
    }

    BuilderRegistry registry = BuilderRegistry.getInstance();
    List<ModuleLevelBuilder> builders = new ArrayList<>();
    // Builders are ordered by the declaration order of the categories and, within one category, by
    // the registry's order; each pass runs them in this order.
    for (BuilderCategory category : BuilderCategory.values()) builders.addAll(registry.getBuilders(category));
    for (ModuleLevelBuilder builder : builders) builder.buildStarted(context);
    try {
      Map<BuildTargetChunk, ModuleChunk> moduleChunks = new HashMap<>();
      // Passes go on while the builders mark files for a next pass, an earlier chunk's included.
      while (!context.markedFiles.isEmpty() || !removed.isEmpty()) {
        for (BuildTargetChunk targetChunk : chunks) {
          ModuleChunk chunk = moduleChunks.computeIfAbsent(targetChunk, c -> new ModuleChunk(c.getTargets()));
          // One chunk is passed over until its own targets have nothing left. Files that a builder
          // marks in an earlier chunk make the outer loop start another round over all chunks.
          while (hasWork(context, chunk, removed)) {
            // After an abort the finally block still notifies the builders, but the stamps are not
            // written, so the next run marks the same files again.
            if (!buildPass(context, chunk, removed, builders)) return false;
          }
        }
      }
    }
    finally {
      for (ModuleLevelBuilder builder : builders) builder.buildFinished(context);
    }
    // The data root may not exist yet on a first build; createDirectories leaves an existing one
    // alone.
    Files.createDirectories(dataRoot.toPath());
    try (Writer writer = Files.newBufferedWriter(stampsFile.toPath())) {
      newStamps.store(writer, null);
    }
    return true;
  }

  /**
   * Looks only at keys: a target has work when either map holds an entry for it, and buildPass
   * removes those entries.
   */
  private static boolean hasWork(CompileContext context, ModuleChunk chunk, Map<ModuleBuildTarget, Set<File>> removed) {
    for (ModuleBuildTarget target : chunk.getTargets()) {
      if (context.markedFiles.containsKey(target) || removed.containsKey(target)) return true;
    }
    return false;
  }

  /**
   * One pass of every builder over the chunk's marked and removed files, then the registered
   * classes are saved; returns false when a builder aborted.
   */
  private static boolean buildPass(CompileContext context, ModuleChunk chunk, Map<ModuleBuildTarget, Set<File>> removed,
                                   List<ModuleLevelBuilder> builders) throws Exception {
    // Insertion order follows the chunk's targets, so the holder offers files target by target.
    Map<ModuleBuildTarget, Set<File>> files = new LinkedHashMap<>();
    boolean hasRemoved = false;
    for (ModuleBuildTarget target : chunk.getTargets()) {
      // Taking the set out of the shared map before the builders run means anything a builder
      // marks during this pass lands in a new entry for the next pass instead of being consumed
      // now.
      Set<File> marked = context.markedFiles.remove(target);
      if (marked != null) files.put(target, marked);
      // Removed files are consumed here too; builders learn only through hasRemovedFiles that
      // something was removed, not which files.
      hasRemoved |= removed.remove(target) != null;
    }
    boolean removedFiles = hasRemoved;
    DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder = new DirtyFilesHolder<>() {
      @Override
      public void processDirtyFiles(FileProcessor<JavaSourceRootDescriptor, ModuleBuildTarget> processor) throws IOException {
        for (Map.Entry<ModuleBuildTarget, Set<File>> entry : files.entrySet()) {
          // Each target's files share one descriptor built from its single source root.
          JavaSourceRootDescriptor root = new JavaSourceRootDescriptor(sourceRoot(entry.getKey()), entry.getKey());
          for (File file : entry.getValue()) {
            // A false result from the processor ends the walk over all targets, not only the
            // current one.
            if (!processor.apply(entry.getKey(), file, root)) return;
          }
        }
      }

      @Override
      public boolean hasRemovedFiles() {
        return removedFiles;
      }
    };
    // Keyed by class name, so a class registered twice in one pass keeps its latest output and is
    // saved once.
    Map<String, CompiledClass> compiled = new LinkedHashMap<>();
    ModuleLevelBuilder.OutputConsumer consumer = new ModuleLevelBuilder.OutputConsumer() {
      @Override
      public void registerCompiledClass(BuildTarget<?> target, CompiledClass compiledClass) {
        compiled.put(compiledClass.getClassName(), compiledClass);
      }

      @Override
      public Map<String, CompiledClass> getCompiledClasses() {
        return compiled;
      }
    };
    for (ModuleLevelBuilder builder : builders) {
      ExitCode code = builder.build(context, chunk, holder, consumer);
      // An abort ends the pass at once, and classes registered so far in it are not saved.
      if (code == ExitCode.ABORT) return false;
      if (code == ExitCode.CHUNK_REBUILD_REQUIRED) {
        // A rebuild request marks the whole chunk dirty for the next round and ends this pass:
        // later builders do not run and this pass's registered classes are not saved.
        FSOperations.markDirty(context, CompilationRound.NEXT, chunk, null);
        return true;
      }
    }
    // Saving only after every builder ran lets later builders see, through getCompiledClasses, the
    // classes that earlier ones registered in this pass.
    for (CompiledClass compiledClass : compiled.values()) compiledClass.save();
    return true;
  }

  /**
   * The model from the description: paths are relative to it, keys not given keep the defaults.
   */
  private static JpsProject createProject(Properties properties, File base) {
    // The project takes the name of the description's directory.
    JpsProject project = new JpsProject(base.getName());
    JpsJavaCompilerConfiguration cfg = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project);
    // Without a compiler key the configuration keeps its current compiler id.
    cfg.setJavaCompilerId(properties.getProperty("compiler", cfg.getJavaCompilerId()));
    // Options split on white space, so javac.options=-parameters gives the single option
    // -parameters, and a missing key gives none.
    cfg.setCompilerOptions("Javac", split(properties.getProperty("javac.options"), "\\s+"));
    // AspectJ compiler settings are attached only when ajc.path is given. A build of a project
    // without them aborts with a settings error, as AjBuildTest checks.
    if (properties.containsKey("ajc.path")) {
      AjCompilerSettings settings = new AjCompilerSettings();
      settings.ajcPath = file(base, properties.getProperty("ajc.path")).getPath();
      // ajc.options replaces the default parameters entirely rather than adding to them.
      settings.cmdLineParams = properties.getProperty("ajc.options", settings.cmdLineParams);
      // parseBoolean treats anything but a case-insensitive "true" as false.
      settings.delegateToJavac = Boolean.parseBoolean(properties.getProperty("ajc.delegateToJavac", "false"));
      settings.aptOptionsEnabled = Boolean.parseBoolean(properties.getProperty("ajc.aptOptionsEnabled", "false"));
      project.getContainer().setChild(AjJpsCompilerSettings.ROLE, settings);
    }
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith("library.")) {
        List<String> urls = new ArrayList<>();
        for (String path : split(properties.getProperty(key), ",")) urls.add("file://" + file(base, path).getPath());
        project.getLibraries().add(new JpsLibrary(key.substring("library.".length()), urls));
      }
    }
    for (String name : split(properties.getProperty("modules"), ",")) {
      String prefix = "module." + name + ".";
      JpsModule module = new JpsModule(name);
      // The src key is required: without it getProperty returns null and new File throws
      // NullPointerException.
      module.sourceRoots.add(file(base, properties.getProperty(prefix + "src")));
      if (properties.containsKey(prefix + "test")) module.testRoots.add(file(base, properties.getProperty(prefix + "test")));
      // Output directories are fixed at out/NAME/production and out/NAME/test under the base, and
      // no key changes them.
      module.outputUrl = "file://" + file(base, "out/" + name + "/production").getPath();
      module.testOutputUrl = "file://" + file(base, "out/" + name + "/test").getPath();
      // Every module sees every library of the description.
      module.libraries.addAll(project.getLibraries());
      project.getModules().add(module);
    }
    // Dependencies and aspect paths are resolved in a second loop so they can name any module of
    // the list, including one declared later.
    for (JpsModule module : project.getModules()) {
      String prefix = "module." + module.getName() + ".";
      for (String name : split(properties.getProperty(prefix + "dependencies"), ",")) {
        // A name that resolve cannot find stops creation with a NullPointerException carrying "no
        // module NAME".
        module.dependencies.add(Objects.requireNonNull(new AjPathEntries.ModuleEntry(project, name).resolve(), "no module " + name));
      }
      // Either key alone is enough to attach module settings, so an empty value such as
      // aspectPath= still gives settings with an empty aspect path.
      if (properties.containsKey(prefix + "aspectPath") || properties.containsKey(prefix + "weaveOnly")) {
        AjModuleSettings settings = new AjModuleSettings();
        for (String entry : split(properties.getProperty(prefix + "aspectPath"), ",")) {
          // An entry prefixed lib: names a library, as in lib:logging; any other entry names a
          // module.
          settings.aspectPath.add(entry.startsWith("lib:") ? new AjPathEntries.LibraryEntry(project, entry.substring("lib:".length()))
                                                           : new AjPathEntries.ModuleEntry(project, entry));
        }
        settings.weaveOnly = Boolean.parseBoolean(properties.getProperty(prefix + "weaveOnly", "false"));
        module.getContainer().setChild(AjJpsModuleSettings.ROLE, settings);
      }
      if (properties.containsKey(prefix + "processorPath")) {
        String processorPath = file(base, properties.getProperty(prefix + "processorPath")).getPath();
        // A given processor path turns annotation processing on for that module with this path.
        cfg.setAnnotationProcessingProfile(module, new ProcessorConfigProfile(true, processorPath));
      }
    }
    return project;
  }

  /**
   * Trims the value, splits it on the regex, trims each part and drops blank ones: " a, ,b " split
   * on "," gives [a, b], and a null value gives an empty list.
   */
  private static List<String> split(String value, String separator) {
    List<String> parts = new ArrayList<>();
    if (value != null) {
      for (String part : value.trim().split(separator)) {
        if (!part.isBlank()) parts.add(part.trim());
      }
    }
    return parts;
  }

  private static File file(File base, String path) {
    File file = new File(path);
    // Absolute paths stand as given; others are taken relative to the base.
    return file.isAbsolute() ? file : new File(base, path);
  }

  /**
   * The one source root that the description gives each target.
   */
  private static File sourceRoot(ModuleBuildTarget target) {
    // Only the first root counts, and a target whose module has no root of its kind fails here
    // with IndexOutOfBoundsException.
    return (target.isTests() ? target.getModule().testRoots : target.getModule().sourceRoots).get(0);
  }
}
