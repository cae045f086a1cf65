// Stand-in for the host build process's project model.
package org.jetbrains.jps.model;

import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.module.JpsModule;

import java.util.ArrayList;
import java.util.List;

public class JpsProject {
  private final String myName;
  private final List<JpsModule> myModules = new ArrayList<>();
  private final List<JpsLibrary> myLibraries = new ArrayList<>();
  private final JpsElementContainer myContainer = new JpsElementContainer();
  /**
   * This is a public field in this stub; real JPS stores the compiler configuration as a child
   * element of the project.
   */
  public JpsJavaCompilerConfiguration compilerConfiguration;

  public JpsProject(String name) {
    myName = name;
  }

  public List<JpsModule> getModules() {
    return myModules;
  }

  public List<JpsLibrary> getLibraries() {
    return myLibraries;
  }

  public JpsElementContainer getContainer() {
    return myContainer;
  }

  @Override
  public String toString() {
    return "project '" + myName + "'";
  }
}
