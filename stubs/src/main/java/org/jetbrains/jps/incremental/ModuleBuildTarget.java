// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.builders.BuildTarget;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.util.JpsPathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public record ModuleBuildTarget(JpsModule getModule, boolean isTests) implements BuildTarget<JavaSourceRootDescriptor> {
  public File getOutputDir() {
    String url = JpsJavaExtensionService.getInstance().getOutputUrl(getModule, isTests);
    return url == null ? null : new File(JpsPathUtil.urlToOsPath(url));
  }

  /** Every file under the target's source roots. */
  public List<File> getSourceFiles() throws IOException {
    List<File> files = new ArrayList<>();
    for (File root : isTests ? getModule.testRoots : getModule.sourceRoots) {
      if (root.isDirectory()) {
        try (Stream<Path> paths = Files.walk(root.toPath())) {
          paths.filter(Files::isRegularFile).forEach(path -> files.add(path.toFile()));
        }
      }
    }
    return files;
  }

  @Override
  public String toString() {
    return getModule.getName() + (isTests ? " tests" : " production");
  }
}
