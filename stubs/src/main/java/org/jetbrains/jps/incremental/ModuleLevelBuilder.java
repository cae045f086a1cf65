// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.BuildTarget;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ModuleLevelBuilder {
  private final BuilderCategory myCategory;

  protected ModuleLevelBuilder(BuilderCategory category) {
    myCategory = category;
  }

  public BuilderCategory getCategory() {
    return myCategory;
  }

  public abstract String getPresentableName();

  public abstract ExitCode build(CompileContext context, ModuleChunk chunk,
                                 DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> dirtyFilesHolder,
                                 OutputConsumer outputConsumer) throws ProjectBuildException, IOException;

  public void buildStarted(CompileContext context) {
  }

  public void buildFinished(CompileContext context) {
  }

  public List<String> getCompilableFileExtensions() {
    return Collections.emptyList();
  }

  /** Declared from the least to the most severe. */
  public enum ExitCode {
    NOTHING_DONE, OK, ADDITIONAL_PASS_REQUIRED, CHUNK_REBUILD_REQUIRED, ABORT
  }

  /** Keeps the classes compiled in the current pass over a chunk, by class name. */
  public interface OutputConsumer {
    void registerCompiledClass(BuildTarget<?> target, CompiledClass compiled) throws IOException;

    /**
     * The platform's OutputConsumer also offers per-target class maps and output-file
     * registration, which this stub leaves out.
     */
    Map<String, CompiledClass> getCompiledClasses();
  }
}
