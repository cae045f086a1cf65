// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.java;

import org.jetbrains.jps.builders.java.dependencyView.Callbacks;
import org.jetbrains.jps.incremental.CompileContext;

import java.io.File;
import java.util.Collection;

public class JavaBuilderUtil {
  public static void registerFilesToCompile(CompileContext context, Collection<File> files) {
    context.filesToCompile.addAll(files);
  }

  public static void registerSuccessfullyCompiled(CompileContext context, File file) {
    context.successfullyCompiled.add(file);
  }

  public static Callbacks.Backend getDependenciesRegistrar(CompileContext context) {
    // Keeps only class-to-source names; the platform's registrar also records class dependencies.
    return (classFileName, sourceFileName, reader) -> context.classToSource.put(reader.getClassName(), sourceFileName);
  }

  public static boolean isForcedRecompilationAllJavaModules(CompileContext context) {
    return context.getScope().isRebuild();
  }
}
