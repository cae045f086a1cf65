// Stand-in for the host build process's API.
package org.jetbrains.jps.builders;

import java.io.IOException;

/** The chunk's files to compile in this pass; the host implements it. */
public interface DirtyFilesHolder<R, T> {
  void processDirtyFiles(FileProcessor<R, T> processor) throws IOException;

  boolean hasRemovedFiles();
}
