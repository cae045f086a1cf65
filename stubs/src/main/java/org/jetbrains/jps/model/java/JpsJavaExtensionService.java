// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.module.JpsModule;

public class JpsJavaExtensionService {
  private static final JpsJavaExtensionService INSTANCE = new JpsJavaExtensionService();

  public static JpsJavaExtensionService getInstance() {
    return INSTANCE;
  }

  public JpsJavaCompilerConfiguration getOrCreateCompilerConfiguration(JpsProject project) {
    if (project.compilerConfiguration == null) project.compilerConfiguration = new JpsJavaCompilerConfiguration();
    return project.compilerConfiguration;
  }

  public JpsJavaCompilerConfiguration getCompilerConfiguration(JpsProject project) {
    return project.compilerConfiguration;
  }

  /**
   * This stub reads public module fields; real JPS takes output URLs from the module's Java
   * extension.
   */
  public String getOutputUrl(JpsModule module, boolean forTests) {
    return forTests ? module.testOutputUrl : module.outputUrl;
  }
}
