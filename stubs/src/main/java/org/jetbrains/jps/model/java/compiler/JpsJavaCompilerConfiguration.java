// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.java.compiler;

import org.jetbrains.jps.model.module.JpsModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JpsJavaCompilerConfiguration {
  private String myJavaCompilerId = "Javac";
  private final Map<String, List<String>> myOptions = new HashMap<>();
  private final Map<JpsModule, ProcessorConfigProfile> myProfiles = new HashMap<>();

  public String getJavaCompilerId() {
    return myJavaCompilerId;
  }

  public void setJavaCompilerId(String id) {
    myJavaCompilerId = id;
  }

  public List<String> getCompilerOptions(String compilerId) {
    return myOptions.getOrDefault(compilerId, new ArrayList<>());
  }

  public void setCompilerOptions(String compilerId, List<String> options) {
    myOptions.put(compilerId, options);
  }

  /**
   * This stub gives null for a module with no profile set, whereas real JPS falls back to the
   * default profile.
   */
  public ProcessorConfigProfile getAnnotationProcessingProfile(JpsModule module) {
    return myProfiles.get(module);
  }

  public void setAnnotationProcessingProfile(JpsModule module, ProcessorConfigProfile profile) {
    myProfiles.put(module, profile);
  }
}
