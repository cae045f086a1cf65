// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental;

public class ProjectBuildException extends Exception {
  /**
   * Only a message constructor exists here; the real exception also takes a cause.
   */
  public ProjectBuildException(String message) {
    super(message);
  }
}
