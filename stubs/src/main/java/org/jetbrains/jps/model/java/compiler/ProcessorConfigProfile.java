// Stand-in for the host build process's project model.
package org.jetbrains.jps.model.java.compiler;

public record ProcessorConfigProfile(boolean isEnabled, String getProcessorPath) {
}
