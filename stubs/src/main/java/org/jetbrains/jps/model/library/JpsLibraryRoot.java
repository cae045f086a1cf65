// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.library;

public record JpsLibraryRoot(String getUrl) {
}
