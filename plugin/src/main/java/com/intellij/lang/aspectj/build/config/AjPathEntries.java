/*
 * Names a library or module of the project for the aspect path, and finds the real object only
 * when resolve is called, by scanning the project the entry was built with. LibraryEntry scans the
 * project's libraries and ModuleEntry its modules. Both compare names exactly, case included, and
 * give null when no name matches, so an entry whose target was renamed or removed resolves to
 * null.
 */
package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * Aspect path entries: a library or a module of the project, named.
 */
public class AjPathEntries {
  public abstract static class Entry {
    protected final JpsProject myProject;
    private final String myName;

    protected Entry(@NotNull JpsProject project, @NotNull String name) {
      myProject = project;
      myName = name;
    }

    @NotNull
    public String getName() {
      return myName;
    }
  }

  public static class LibraryEntry extends Entry {
    public LibraryEntry(@NotNull JpsProject project, @NotNull String name) {
      super(project, name);
    }

    @Nullable
    public JpsLibrary resolve() {
      for (JpsLibrary library : myProject.getLibraries()) {
        // Where two libraries share a name, the first in the project's order wins.
        if (library.getName().equals(getName())) return library;
      }
      return null;
    }
  }

  public static class ModuleEntry extends Entry {
    public ModuleEntry(@NotNull JpsProject project, @NotNull String name) {
      super(project, name);
    }

    @Nullable
    public JpsModule resolve() {
      for (JpsModule module : myProject.getModules()) {
        if (module.getName().equals(getName())) return module;
      }
      return null;
    }
  }
}
