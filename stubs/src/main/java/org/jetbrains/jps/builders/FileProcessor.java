// Stand-in for the host build process's API.
package org.jetbrains.jps.builders;

import java.io.File;
import java.io.IOException;

public interface FileProcessor<R, T> {
  /** Returns false to stop the iteration. */
  boolean apply(T target, File file, R root) throws IOException;
}
