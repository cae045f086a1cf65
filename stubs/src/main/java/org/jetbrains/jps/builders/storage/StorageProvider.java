// Stand-in for the host build process's API.
package org.jetbrains.jps.builders.storage;

import java.io.File;
import java.io.IOException;

/** Opens a builder's own storage under the build data root. */
public abstract class StorageProvider<S> {
  public abstract S createStorage(File dataStorageRoot) throws IOException;
}
