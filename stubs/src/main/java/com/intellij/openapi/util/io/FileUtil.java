// Stand-in for the host's utility class.
package com.intellij.openapi.util.io;

import com.intellij.openapi.util.SystemInfo;
import gnu.trove.TObjectHashingStrategy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil extends FileUtilRt {
  private static final boolean CASE_SENSITIVE = !SystemInfo.isWindows && !SystemInfo.isMac;

  /** Compares paths the way this system's file names are compared. */
  public static final TObjectHashingStrategy<String> PATH_HASHING_STRATEGY = new TObjectHashingStrategy<String>() {
    @Override
    public int computeHashCode(String path) {
      return CASE_SENSITIVE ? path.hashCode() : path.toLowerCase().hashCode();
    }

    @Override
    public boolean equals(String p1, String p2) {
      return CASE_SENSITIVE ? p1.equals(p2) : p1.equalsIgnoreCase(p2);
    }
  };

  public static byte[] loadFileBytes(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  public static String toSystemIndependentName(String path) {
    return path.replace('\\', '/');
  }
}
