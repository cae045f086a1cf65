/*
 * Keeps, per module name, a map of hashes in memory and mirrors it in one binary file. The file
 * holds an int module count, then for each module its UTF name, an int entry count and that many
 * UTF key and long value pairs. The constructor reads the whole file, update and clean change only
 * memory, and close writes the whole state back over the file, so changes made without a later
 * close are lost.
 */
package com.intellij.lang.aspectj.build;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.builders.storage.StorageProvider;

/**
 * Per module name, the self-hashes of its aspect-path modules when it was last built, with its own
 * self-hash under the empty key. Read from the build data root when opened, written back on close.
 */
public class AjAspectPathIndex {
  /**
   * The file lives at aspectj/aspect-path.index under the data storage root the host passes in.
   */
  public static final StorageProvider<AjAspectPathIndex> PROVIDER = new StorageProvider<AjAspectPathIndex>() {
    @Override
    public AjAspectPathIndex createStorage(File dataStorageRoot) throws IOException {
      return new AjAspectPathIndex(new File(dataStorageRoot, "aspectj/aspect-path.index"));
    }
  };

  private final File myFile;
  private final Map<String, Map<String, Long>> myState = new HashMap<>();

  private AjAspectPathIndex(File file) throws IOException {
    myFile = file;
    // A missing file means an empty state; reading follows the order that close writes.
    if (file.isFile()) {
      try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
        for (int modules = in.readInt(); modules > 0; modules--) {
          String name = in.readUTF();
          Map<String, Long> hashes = new HashMap<>();
          for (int entries = in.readInt(); entries > 0; entries--) {
            hashes.put(in.readUTF(), in.readLong());
          }
          myState.put(name, hashes);
        }
      }
    }
  }

  @Nullable
  public Map<String, Long> getState(@NotNull String moduleName) {
    return myState.get(moduleName);
  }

  /**
   * The module's own hash, 0 when the module is unknown.
   */
  public long getSelfHash(@NotNull String moduleName) {
    Map<String, Long> state = myState.get(moduleName);
    // With state {"" = 7, "aspects" = 3}, app yields 7; an unknown module, or a state without the
    // empty key, yields 0.
    return state != null ? state.getOrDefault("", 0L) : 0;
  }

  public void update(@NotNull String moduleName, @NotNull Map<String, Long> hashes) {
    // The map is copied, so the caller's later changes to it do not reach the index.
    myState.put(moduleName, new HashMap<>(hashes));
  }

  public void clean() {
    myState.clear();
  }

  public void close() throws IOException {
    // The parent directory may not exist before the first close; the stream replaces any earlier
    // file.
    myFile.getParentFile().mkdirs();
    try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(myFile.toPath()))) {
      out.writeInt(myState.size());
      for (Map.Entry<String, Map<String, Long>> module : myState.entrySet()) {
        out.writeUTF(module.getKey());
        out.writeInt(module.getValue().size());
        for (Map.Entry<String, Long> entry : module.getValue().entrySet()) {
          out.writeUTF(entry.getKey());
          out.writeLong(entry.getValue());
        }
      }
    }
  }
}
