package com.intellij.lang.aspectj.build.config;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The project's AspectJ compiler settings.
 */
public class AjCompilerSettings {
  /**
   * Options that AjJpsCompiler sets itself; each is dropped from the parameters with its value.
   */
  private static final Set<String> OPTIONS_SET_BY_BUILDER = Set.of("-d", "-classpath", "-cp", "-bootclasspath", "-aspectpath");

  public String ajcPath = "";
  public String cmdLineParams = "";
  public boolean delegateToJavac = false;
  public boolean aptOptionsEnabled = false;

  /**
   * Adds the command-line parameters, split on white space, less the options set by the builder.
   */
  public static void addFilteredCompilerOptions(@NotNull List<String> command, @NotNull AjCompilerSettings settings) {
    // Trimming first stops leading spaces from giving an empty first token. Blank params still
    // split to one empty string, which the isEmpty check drops. For example, "-d out -Xlint" adds
    // only "-Xlint".
    Iterator<String> options = Arrays.asList(settings.cmdLineParams.trim().split("\\s+")).iterator();
    while (options.hasNext()) {
      String option = options.next();
      if (OPTIONS_SET_BY_BUILDER.contains(option)) {
        // Drops the option's value too. A builder option at the very end, with no value, is simply
        // dropped.
        if (options.hasNext()) options.next();
      }
      else if (!option.isEmpty()) {
        command.add(option);
      }
    }
  }
}
