/*
 * Adapts AspectJ compiler messages to JPS build messages. Each message passed to handleMessage is
 * logged at debug level and marks hasErrors() if its kind ranks at or above ERROR. It is then
 * translated to a CompilerMessage when its kind is mapped, sent to the compile context, and
 * finally handed to the base MessageHandler.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.openapi.diagnostic.Logger;

import org.aspectj.bridge.IMessage;
import org.aspectj.bridge.ISourceLocation;
import org.aspectj.bridge.MessageHandler;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;

public class AjCompilerMessageHandler extends MessageHandler {
  private final CompileContext myContext;
  /**
   * Set once and never reset, so it stays true for the rest of this handler's life.
   */
  private boolean myHasErrors = false;

  public AjCompilerMessageHandler(@NotNull final CompileContext context, final boolean weaveInfo) {
    super();
    myContext = context;
    // WEAVEINFO is unignored in the base handler only when weaveInfo is true.
    if (weaveInfo) {
      dontIgnore(IMessage.WEAVEINFO);
    }
  }

  public boolean hasErrors() {
    return myHasErrors;
  }

  @Override
  public boolean handleMessage(final IMessage iMessage) {
    final IMessage.Kind kind = iMessage.getKind();
    final String text = iMessage.getMessage();
    final ISourceLocation source = iMessage.getSourceLocation();
    if (AjBuilderBase.LOG.isDebugEnabled()) {
      AjBuilderBase.LOG.debug(kind + ": '" + text + "' @" + source);
    }

    // COMPARATOR orders kinds by severity, so FAIL and ABORT count as errors here as well as
    // ERROR.
    if (IMessage.Kind.COMPARATOR.compare(kind, IMessage.ERROR) >= 0) {
      myHasErrors = true;
    }

    BuildMessage message = null;
    if (kind == IMessage.WEAVEINFO) {
      message = new WeaveMessage(text);
    }
    else if (kind == IMessage.WARNING || kind == IMessage.ERROR) {
      final BuildMessage.Kind jpsKind = kind == IMessage.ERROR ? BuildMessage.Kind.ERROR : BuildMessage.Kind.WARNING;
      // Without a real location the message has no file; otherwise file, line and column are
      // attached, with -1 for the unknown offsets.
      if (source == null || source == ISourceLocation.EMPTY) {
        message = new CompilerMessage(AjBuilderBase.ID, jpsKind, text);
      }
      else {
        final int line = source.getLine();
        final int column = source.getColumn();
        message = new CompilerMessage(AjBuilderBase.ID, jpsKind, text, source.getSourceFile().getPath(), -1, -1, -1, line, column);
      }
    }
    else if (kind == IMessage.FAIL || kind == IMessage.ABORT) {
      Logger.getInstance(AjCompilerMessageHandler.class).error("[" + kind + "] " + text, iMessage.getThrown());
      message = new CompilerMessage(AjBuilderBase.ID, BuildMessage.Kind.ERROR, AjJpsBundle.message("aj.internal", text));
    }

    if (message != null) {
      myContext.processMessage(message);
    }
    // Every kind reaches the base handler, translated or not, and its result becomes this method's
    // result.
    return super.handleMessage(iMessage);
  }

  /**
   * Reported as INFO; the distinct subclass lets weave output be told apart from other INFO
   * messages by type.
   */
  public static class WeaveMessage extends CompilerMessage {
    public WeaveMessage(final String messageText) {
      super(AjBuilderBase.ID, BuildMessage.Kind.INFO, messageText);
    }
  }
}
