// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.module;

import org.jetbrains.jps.model.JpsElementContainer;
import org.jetbrains.jps.model.java.JpsJavaModuleType;
import org.jetbrains.jps.model.library.JpsLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JpsModule {
  private final String myName;
  private final JpsElementContainer myContainer = new JpsElementContainer();
  public final List<File> sourceRoots = new ArrayList<>();
  public final List<File> testRoots = new ArrayList<>();
  public final List<JpsModule> dependencies = new ArrayList<>();
  public final List<JpsLibrary> libraries = new ArrayList<>();
  public String outputUrl;
  public String testOutputUrl;

  public JpsModule(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  /**
   * This stub always gives the Java module type; real JPS returns the type the module was created
   * with.
   */
  public Object getModuleType() {
    return JpsJavaModuleType.INSTANCE;
  }

  public JpsElementContainer getContainer() {
    return myContainer;
  }

  @Override
  public String toString() {
    return myName;
  }
}
