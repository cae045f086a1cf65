// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental.messages;

public abstract class BuildMessage {
  public enum Kind {
    ERROR, WARNING, INFO, PROGRESS
  }

  private final String myMessageText;
  private final Kind myKind;

  protected BuildMessage(String messageText, Kind kind) {
    myMessageText = messageText;
    myKind = kind;
  }

  public Kind getKind() {
    return myKind;
  }

  public String getMessageText() {
    return myMessageText;
  }

  @Override
  public String toString() {
    return myKind + ": " + myMessageText;
  }
}
