package com.intellij.lang.aspectj.build.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A module's AspectJ settings: the aspect path, and whether the module is only woven after javac.
 */
public class AjModuleSettings {
  public List<AjPathEntries.Entry> aspectPath = new ArrayList<>();
  /**
   * When true and javac delegation is on, AjWeavingBuilder weaves this module's javac output.
   */
  public boolean weaveOnly = false;
}
