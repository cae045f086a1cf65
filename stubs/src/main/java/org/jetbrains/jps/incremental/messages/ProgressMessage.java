// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental.messages;

public class ProgressMessage extends BuildMessage {
  public ProgressMessage(String messageText) {
    super(messageText, Kind.PROGRESS);
  }
}
