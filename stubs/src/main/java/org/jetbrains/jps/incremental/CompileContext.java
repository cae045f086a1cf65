// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.cmdline.ProjectDescriptor;
import org.jetbrains.jps.incremental.messages.BuildMessage;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class CompileContext {
  private final ProjectDescriptor myProjectDescriptor;
  private final CompileScope myScope;
  private final Consumer<BuildMessage> myMessageHandler;
  /** Files marked dirty by the builders for the next pass, per target. */
  public final Map<ModuleBuildTarget, Set<File>> markedFiles = new HashMap<>();
  public final Set<File> filesToCompile = new LinkedHashSet<>();
  public final Set<File> successfullyCompiled = new LinkedHashSet<>();
  public final Map<String, String> classToSource = new HashMap<>();

  public CompileContext(ProjectDescriptor projectDescriptor, boolean rebuild, Consumer<BuildMessage> messageHandler) {
    myProjectDescriptor = projectDescriptor;
    myScope = new CompileScope(rebuild);
    myMessageHandler = messageHandler;
  }

  public ProjectDescriptor getProjectDescriptor() {
    return myProjectDescriptor;
  }

  public CompileScope getScope() {
    return myScope;
  }

  public void processMessage(BuildMessage message) {
    myMessageHandler.accept(message);
  }

  /** A rebuild forces every target. */
  public record CompileScope(boolean isRebuild) {
    public boolean isBuildForced(ModuleBuildTarget target) {
      // The target is ignored, so here only a rebuild forces a build; the platform's scope can
      // also force chosen targets without a rebuild.
      return isRebuild;
    }
  }
}
