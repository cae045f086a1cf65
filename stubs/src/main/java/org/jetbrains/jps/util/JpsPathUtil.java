// Stand-in for the host build process's project model.
package org.jetbrains.jps.util;

public class JpsPathUtil {
  public static String urlToOsPath(String url) {
    // Separators are kept as given; the real method converts them to the OS form.
    return url.startsWith("file://") ? url.substring("file://".length()) : url;
  }
}
