// Stand-in for the host build process's API.
package org.jetbrains.jps.incremental.messages;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CompilerMessage extends BuildMessage {
  private final String myCompilerName;
  private final String mySourcePath;
  private final long myLine;
  private final long myColumn;

  public CompilerMessage(String compilerName, Kind kind, String messageText) {
    this(compilerName, kind, messageText, null);
  }

  public CompilerMessage(String compilerName, Kind kind, String messageText, String sourcePath) {
    this(compilerName, kind, messageText, sourcePath, -1, -1, -1, -1, -1);
  }

  /**
   * The three offsets are dropped in this stub, whereas the real JPS CompilerMessage keeps them
   * for its offset getters.
   */
  public CompilerMessage(String compilerName, Kind kind, String messageText, String sourcePath,
                         long problemBeginOffset, long problemEndOffset, long problemLocationOffset, long line, long column) {
    super(messageText, kind);
    myCompilerName = compilerName;
    mySourcePath = sourcePath;
    myLine = line;
    myColumn = column;
  }

  public String getSourcePath() {
    return mySourcePath;
  }

  public long getLine() {
    return myLine;
  }

  public long getColumn() {
    return myColumn;
  }

  public static String getTextFromThrowable(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }

  /** Kind, compiler, then file:line:column where known, then the text. */
  @Override
  public String toString() {
    String location = mySourcePath == null ? "" : mySourcePath + (myLine > 0 ? ":" + myLine + ":" + myColumn : "") + ": ";
    return getKind() + " [" + myCompilerName + "] " + location + getMessageText();
  }
}
