// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental.java;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.ProjectPaths;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.impl.java.JavacCompilerTool;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BinaryContent;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.CompiledClass;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;

import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JavaBuilder extends ModuleLevelBuilder {
  public JavaBuilder() {
    super(BuilderCategory.TRANSLATOR);
  }

  @Override
  public String getPresentableName() {
    return "java";
  }

  /** Compiles only when the project's compiler id is "Javac". */
  @Override
  public ExitCode build(CompileContext context, ModuleChunk chunk, DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                        OutputConsumer consumer) throws IOException {
    JpsJavaCompilerConfiguration cfg = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(context.getProjectDescriptor().getProject());
    // Here any id but exactly "Javac" gives NOTHING_DONE, while the platform's builder looks up
    // any registered compiling tool for the id, Eclipse's among them.
    return "Javac".equals(cfg.getJavaCompilerId()) ? doBuild(context, chunk, holder, consumer, new JavacCompilerTool()) : ExitCode.NOTHING_DONE;
  }

  public static void addCompilationOptions(List<String> options, CompileContext context, ModuleChunk chunk, ProcessorConfigProfile profile) {
    // This stub adds only annotation-processing options; the platform's method also adds encoding,
    // language level, debug and other per-chunk options.
    if (profile == null || !profile.isEnabled()) {
      options.add("-proc:none");
    }
    else {
      options.add("-processorpath");
      options.add(profile.getProcessorPath());
    }
  }

  /**
   * Compiles the dirty .java files of each target with the options stored for the project's
   * current compiler id, and registers every class written.
   */
  public ExitCode doBuild(CompileContext context, ModuleChunk chunk, DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                          OutputConsumer consumer, JavacCompilerTool tool) throws IOException {
    Map<ModuleBuildTarget, List<File>> files = new LinkedHashMap<>();
    holder.processDirtyFiles((target, file, root) -> {
      if (file.getName().endsWith(".java")) files.computeIfAbsent(target, t -> new ArrayList<>()).add(file);
      return true;
    });
    if (files.isEmpty()) return ExitCode.NOTHING_DONE;

    JpsJavaCompilerConfiguration cfg = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(context.getProjectDescriptor().getProject());
    List<String> options = new ArrayList<>(cfg.getCompilerOptions(cfg.getJavaCompilerId()));
    addCompilationOptions(options, context, chunk, cfg.getAnnotationProcessingProfile(chunk.getModules().iterator().next()));
    List<String> classpath = new ArrayList<>();
    for (File file : ProjectPaths.getCompilationClasspath(chunk, false)) classpath.add(file.getPath());
    options.add("-classpath");
    options.add(String.join(File.pathSeparator, classpath));

    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    boolean ok = true;
    for (Map.Entry<ModuleBuildTarget, List<File>> entry : files.entrySet()) {
      ModuleBuildTarget target = entry.getKey();
      target.getOutputDir().mkdirs();
      List<String> targetOptions = new ArrayList<>(options);
      targetOptions.add("-d");
      targetOptions.add(target.getOutputDir().getPath());
      // class name, class file, source file of each class that javac writes
      List<String[]> written = new ArrayList<>();
      StandardJavaFileManager standard = javac.getStandardFileManager(null, null, null);
      JavaFileManager manager = new ForwardingJavaFileManager<>(standard) {
        @Override
        public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling)
          throws IOException {
          JavaFileObject output = super.getJavaFileForOutput(location, className, kind, sibling);
          if (kind == JavaFileObject.Kind.CLASS) written.add(new String[]{className, output.toUri().getPath(), sibling.toUri().getPath()});
          return output;
        }
      };
      // This stub runs each target through the JDK's compiler inside this process; the platform's
      // builder can instead fork an external javac, for example for another JDK.
      ok &= javac.getTask(null, manager, diagnostic -> report(context, diagnostic), targetOptions, null,
                          standard.getJavaFileObjectsFromFiles(entry.getValue())).call();
      for (String[] output : written) {
        File classFile = new File(output[1]);
        if (classFile.isFile()) {
          BinaryContent content = new BinaryContent(Files.readAllBytes(classFile.toPath()));
          consumer.registerCompiledClass(target, new CompiledClass(classFile, new File(output[2]), output[0], content));
        }
      }
    }
    return ok ? ExitCode.OK : ExitCode.ABORT;
  }

  private static void report(CompileContext context, Diagnostic<? extends JavaFileObject> diagnostic) {
    BuildMessage.Kind kind = switch (diagnostic.getKind()) {
      case ERROR -> BuildMessage.Kind.ERROR;
      case WARNING, MANDATORY_WARNING -> BuildMessage.Kind.WARNING;
      default -> BuildMessage.Kind.INFO;
    };
    String path = diagnostic.getSource() == null ? null : diagnostic.getSource().toUri().getPath();
    context.processMessage(new CompilerMessage("javac", kind, diagnostic.getMessage(null), path, diagnostic.getStartPosition(),
                                               diagnostic.getEndPosition(), diagnostic.getPosition(), diagnostic.getLineNumber(),
                                               diagnostic.getColumnNumber()));
  }
}
