// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

public record BinaryContent(byte[] getBuffer) {
}
