// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.library;

import org.jetbrains.jps.model.java.JpsJavaLibraryType;

import java.util.ArrayList;
import java.util.List;

public class JpsLibrary {
  private final String myName;
  private final List<JpsLibraryRoot> myRoots = new ArrayList<>();

  public JpsLibrary(String name, List<String> compiledRootUrls) {
    myName = name;
    for (String url : compiledRootUrls) myRoots.add(new JpsLibraryRoot(url));
  }

  public String getName() {
    return myName;
  }

  public Object getType() {
    return JpsJavaLibraryType.INSTANCE;
  }

  /**
   * This stub ignores the root type argument and returns every root, unlike real JPS, which
   * filters roots by type.
   */
  public List<JpsLibraryRoot> getRoots(JpsOrderRootType type) {
    return myRoots;
  }
}
