/*
 * Checks three rules directly, without a build: which user options the compiler settings drop,
 * that AjAspectPathIndex survives reopening until cleaned, and how AjCompilerMessageHandler turns
 * compiler messages into build messages.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aspectj.bridge.IMessage;
import org.aspectj.bridge.Message;
import org.aspectj.bridge.SourceLocation;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that the jobs rest on.
 */
public class AjRulesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void optionsSetByTheBuilderAreDroppedWithTheirValues() {
    AjCompilerSettings settings = new AjCompilerSettings();
    // Surrounding and repeated spaces vanish in the split. -d out, -cp a.jar, -classpath b,
    // -bootclasspath c and -aspectpath d are dropped with their values, and the other three
    // options keep their order.
    settings.cmdLineParams = " -17  -d out -cp a.jar -showWeaveInfo -classpath b -bootclasspath c -aspectpath d -Xlint:ignore ";
    List<String> command = new ArrayList<>();
    AjCompilerSettings.addFilteredCompilerOptions(command, settings);
    assertEquals(List.of("-17", "-showWeaveInfo", "-Xlint:ignore"), command);
  }

  @Test
  public void aspectPathIndexIsKeptAcrossBuildsUntilCleaned() throws Exception {
    AjAspectPathIndex index = AjAspectPathIndex.PROVIDER.createStorage(tmp.getRoot());
    // Under the empty key is app's own hash, 7, beside the hash 3 of its aspect-path module.
    index.update("app", Map.of("", 7L, "aspects", 3L));
    index.close();

    // Reopening from the same root reads back what close wrote.
    index = AjAspectPathIndex.PROVIDER.createStorage(tmp.getRoot());
    assertEquals(Map.of("", 7L, "aspects", 3L), index.getState("app"));
    assertEquals(7, index.getSelfHash("app"));
    // A module with no state gives 0.
    assertEquals(0, index.getSelfHash("aspects"));
    index.clean();
    index.close();

    // clean empties the state and close then writes it, so a fresh open knows no module.
    assertNull(AjAspectPathIndex.PROVIDER.createStorage(tmp.getRoot()).getState("app"));
  }

  @Test
  public void compilerMessagesAreMappedByKind() {
    List<BuildMessage> messages = new ArrayList<>();
    // No project descriptor is needed; the context only passes messages on.
    CompileContext context = new CompileContext(null, false, messages::add);
    AjCompilerMessageHandler handler = new AjCompilerMessageHandler(context, false);
    SourceLocation location = new SourceLocation(new File("A.java"), 3, 3, 5);
    handler.handleMessage(new Message("unused", IMessage.WARNING, null, location));
    // The info message is missing from the expected list below: this handler passes no such
    // message on.
    handler.handleMessage(new Message("verbose", IMessage.INFO, null, null));
    assertFalse(handler.hasErrors());
    handler.handleMessage(new Message("broken", IMessage.ERROR, null, null));
    assertTrue(handler.hasErrors());
    // An abort with a cause is reported as an internal compiler error.
    handler.handleMessage(new Message("crashed", IMessage.ABORT, new IllegalStateException(), null));
    assertEquals("[WARNING [ajc] A.java:3:5: unused, ERROR [ajc] broken, ERROR [ajc] Internal AspectJ compiler error: crashed]",
                 messages.toString());

    // The compiler sends weave info only to a handler that does not ignore it.
    assertTrue(handler.isIgnoring(IMessage.WEAVEINFO));
    // The second argument decides whether weave info is taken.
    handler = new AjCompilerMessageHandler(context, true);
    assertFalse(handler.isIgnoring(IMessage.WEAVEINFO));
    messages.clear();
    handler.handleMessage(new Message("woven", IMessage.WEAVEINFO, null, null));
    assertEquals("[INFO [ajc] woven]", messages.toString());
  }
}
