// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

public class CompiledClass {
  private final File myOutputFile;
  private final Collection<File> mySourceFiles;
  private final String myClassName;
  private BinaryContent myContent;

  public CompiledClass(File outputFile, Collection<File> sourceFiles, String className, BinaryContent content) {
    myOutputFile = outputFile;
    mySourceFiles = sourceFiles;
    myClassName = className;
    myContent = content;
  }

  public CompiledClass(File outputFile, File sourceFile, String className, BinaryContent content) {
    this(outputFile, Collections.singleton(sourceFile), className, content);
  }

  public Collection<File> getSourceFiles() {
    return mySourceFiles;
  }

  public String getClassName() {
    return myClassName;
  }

  public BinaryContent getContent() {
    return myContent;
  }

  public void setContent(BinaryContent content) {
    myContent = content;
  }

  /** Writes the current content to the output file. */
  public void save() throws IOException {
    myOutputFile.getParentFile().mkdirs();
    Files.write(myOutputFile.toPath(), myContent.getBuffer());
  }
}
