/*
 * Builds small two-module projects in a temporary folder through AjBuildExample.build and checks
 * both the build messages and what the built classes print when loaded. project writes an aspect
 * module, an app module that depends on it, and a description to which each test appends keys.
 * write advances file stamps so the example's change check sees every rewrite. run loads a main
 * class from output directories and captures its standard output. Every build clears the shared
 * message list, so assertions see only the latest build.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.example.AjBuildExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.JoinPoint;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the plug-in, run with the registered builders as the example host runs them.
 */
public class AjBuildTest {
  /**
   * Location of the code that provides JoinPoint on the test class path, used as the ajc path, as
   * a class path entry and as a library.
   */
  private static final String AJC = JoinPoint.class.getProtectionDomain().getCodeSource().getLocation().getPath();
  /**
   * Template whose %s is the text printed before every execution of a greet method in demo or its
   * subpackages.
   */
  private static final String TRACING = "package demo;\npublic aspect Tracing {\n  before(): execution(* demo..*.greet(..)) { System.out.println(\"%s\"); }\n}\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private final List<BuildMessage> messages = new ArrayList<>();

  /** Module "app" calls demo.Greeter.greet, module "aspects" holds an aspect that traces it. */
  private void project(String properties) throws Exception {
    write("aspects/src/demo/Tracing.aj", String.format(TRACING, "[trace]"));
    write("app/src/demo/Greeter.java", "package demo;\npublic class Greeter {\n  public String greet(String name) {\n    return \"Hello \" + name;\n  }\n}\n");
    write("app/src/demo/Main.java", "package demo;\npublic class Main {\n  public static void main(String[] args) { System.out.println(new Greeter().greet(\"you\")); }\n}\n");
    // Extra keys follow the defaults, and Properties.load keeps the last value of a repeated key,
    // so a test's ajc.options=-17 -showWeaveInfo replaces ajc.options=-17.
    write("project.properties", "compiler=ajc\najc.path=" + AJC + "\najc.options=-17\nmodules=aspects,app\nmodule.aspects.src=aspects/src\n" +
                                "module.app.src=app/src\nmodule.app.dependencies=aspects\n" + properties);
  }

  private File write(String path, String text) throws Exception {
    File file = new File(tmp.getRoot(), path);
    file.getParentFile().mkdirs();
    long stamp = file.lastModified();
    Files.writeString(file.toPath(), text);
    // The stamp moves at least two seconds past the previous one, so a rewrite within the file
    // system's time resolution still changes it. A new file had 0, so max(2000, now) keeps now.
    file.setLastModified(Math.max(stamp + 2000, file.lastModified()));
    return file;
  }

  private boolean build() throws Exception {
    messages.clear();
    // Never forces a rebuild; the first build of a project is full only because no stamps exist
    // yet.
    return AjBuildExample.build(new File(tmp.getRoot(), "project.properties"), false, messages::add);
  }

  private URLClassLoader loader(String... paths) throws Exception {
    List<URL> urls = new ArrayList<>();
    for (String path : paths) urls.add(new File(tmp.getRoot(), path).toURI().toURL());
    // The test's class loader is the parent, so the AspectJ runtime that the woven classes need
    // resolves from the test class path.
    return new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
  }

  /** What the class's main prints, run on the given class path. */
  private String run(String className, String... paths) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try (URLClassLoader loader = loader(paths)) {
      System.setOut(new PrintStream(buffer, true));
      // The cast passes the empty array as main's single argument instead of as the varargs array.
      loader.loadClass(className).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
    }
    finally {
      // Standard output is restored even when main throws.
      System.setOut(out);
    }
    return buffer.toString();
  }

  @Test
  public void ajcWeavesModuleAndLibraryAspectsIntoProductionAndTests() throws Exception {
    File logging = write("logging/Logging.aj", "package lib;\npublic aspect Logging {\n  before(): execution(* demo.Main.main(..)) { System.out.println(\"[log]\"); }\n}\n");
    // Compiles the Logging aspect into lib as a binary aspect library for the app's aspect path.
    new org.aspectj.tools.ajc.Main().runMain(new String[]{"-17", "-classpath", AJC, "-d", tmp.getRoot() + "/lib", logging.getPath()}, false);
    write("app/src/demo/Audit.aj", "package demo;\npublic aspect Audit {\n  before(): execution(* demo..*Check.main(..)) { System.out.println(\"[audit]\"); }\n}\n");
    write("app/test/demo/GreeterCheck.java", "package demo;\npublic class GreeterCheck {\n  public static void main(String[] args) { Main.main(args); }\n}\n");
    // Adds a test root to app and puts both the aspects module and the logging library on its
    // aspect path; -showWeaveInfo makes ajc report the join points checked below.
    project("ajc.options=-17 -showWeaveInfo\nlibrary.logging=lib\nmodule.app.test=app/test\nmodule.app.aspectPath=aspects,lib:logging\n");

    assertTrue(messages.toString(), build());
    assertTrue(messages.toString().contains("Join point 'method-execution(java.lang.String demo.Greeter.greet"));
    // [log] comes first because main's advice runs before the greet call that triggers [trace].
    assertEquals("[log]\n[trace]\nHello you\n", run("demo.Main", "out/app/production", "out/aspects/production", "lib"));
    // Audit, from app's production sources, reaches the test class GreeterCheck, so production
    // aspects are woven into test output too.
    assertEquals("[audit]\n[log]\n[trace]\nHello you\n",
                 run("demo.GreeterCheck", "out/app/test", "out/app/production", "out/aspects/production", "lib"));
  }

  @Test
  public void incrementalBuildRebuildsWhatAspectsReach() throws Exception {
    project("module.app.aspectPath=aspects\n");
    assertTrue(build());
    assertTrue(build());
    // A build with no changed stamps runs no compiler and reports nothing.
    assertEquals("no change compiles nothing", "[]", messages.toString());

    write("aspects/src/demo/Tracing.aj", String.format(TRACING, "[traced]"));
    assertTrue(build());
    // Main.java did not change, yet the changed aspect on app's aspect path gets it recompiled.
    assertTrue(messages.toString().contains("Compiling Main.java"));
    assertEquals("[traced]\nHello you\n", run("demo.Main", "out/app/production", "out/aspects/production"));

    // With a changed aspect path, one changed file gets the whole module rebuilt.
    write("project.properties", Files.readString(tmp.getRoot().toPath().resolve("project.properties")) + "module.app.aspectPath=\n");
    // Appending a newline changes only Main.java; the assertion below shows Greeter.java
    // recompiled as well.
    write("app/src/demo/Main.java", Files.readString(tmp.getRoot().toPath().resolve("app/src/demo/Main.java")) + "\n");
    assertTrue(build());
    assertTrue(messages.toString().contains("Compiling Greeter.java"));
    // The emptied aspect path leaves greet untraced.
    assertEquals("Hello you\n", run("demo.Main", "out/app/production", "out/aspects/production"));
  }

  @Test
  public void annotationStyleAspectChangedAmongOtherFilesRebuildsWithoutPipelining() throws Exception {
    // Pipelining is switched off, the setting under which the order of changed files matters.
    project("ajc.options=-17 -Xset:pipelineCompilation=false\nmodule.app.aspectPath=aspects\n");
    String aspect = "package demo;\n@org.aspectj.lang.annotation.Aspect\npublic class Tracing {\n" +
                    "  @org.aspectj.lang.annotation.Before(\"execution(* demo..*.%s(..))\")\n  public void trace() { System.out.println(\"[trace]\"); }\n}\n";
    // The .aj aspect is replaced by an annotation-style aspect in a .java file.
    new File(tmp.getRoot(), "aspects/src/demo/Tracing.aj").delete();
    write("aspects/src/demo/Tracing.java", String.format(aspect, "greet"));
    assertTrue(build());

    // Without pipelining ajc keeps the order of the changed files, the host's hash order: classes
    // are added until one comes ahead of the aspect.
    Set<File> changed = new HashSet<>(Set.of(write("aspects/src/demo/Tracing.java", String.format(aspect, "*"))));
    // The set is a HashSet of File like the example's marked files, so its first element is the
    // file the host hands over first. Classes A, B and so on are added until that element is no
    // longer Tracing.java.
    for (char name = 'A'; changed.iterator().next().getName().equals("Tracing.java"); name++) {
      changed.add(write("aspects/src/demo/" + name + ".java", "package demo;\nclass " + name + " {}\n"));
    }
    assertTrue(build());
    // The widened pointcut also matches Main.main, so two lines show that the changed aspect was
    // applied.
    assertEquals("[trace]\n[trace]\nHello you\n", run("demo.Main", "out/app/production", "out/aspects/production"));
  }

  @Test
  public void errorsAbortWithTheirPlaceAndWeaveInfoNeedsItsOption() throws Exception {
    project("module.app.aspectPath=aspects\n");
    assertTrue(build());
    // Without -showWeaveInfo no join point is reported.
    assertFalse(messages.toString().contains("Join point"));

    File greeter = write("app/src/demo/Greeter.java", "package demo;\npublic class Greeter {\n  public String greet(String name) {\n    return name\n  }\n}\n");
    assertFalse(build());
    // The first error message is taken as a CompilerMessage to read its source path and line.
    CompilerMessage error = (CompilerMessage)messages.stream().filter(m -> m.getKind() == BuildMessage.Kind.ERROR).findFirst().get();
    assertEquals(greeter.getPath(), error.getSourcePath());
    assertEquals(4, error.getLine());
  }

  @Test
  public void delegatedModuleWithoutSettingsIsCompiledByJavacWithItsOptions() throws Exception {
    // Delegation with no module settings leaves both modules to javac, and -parameters keeps
    // parameter names in the class files for the check below.
    project("ajc.delegateToJavac=true\njavac.options=-parameters\n");
    assertTrue(build());
    // No Compiling message shows that ajc did not run.
    assertFalse(messages.toString().contains("Compiling"));
    try (URLClassLoader loader = loader("out/app/production")) {
      assertEquals("name", loader.loadClass("demo.Greeter").getMethod("greet", String.class).getParameters()[0].getName());
    }
  }

  @Test
  public void weaveOnlyModuleIsCompiledByJavacThenWoven() throws Exception {
    // Only app is weave-only; the aspectjrt library, which every module sees, puts the AspectJ
    // runtime on javac's class path.
    project("ajc.delegateToJavac=true\nmodule.aspects.weaveOnly=false\nmodule.app.aspectPath=aspects\nmodule.app.weaveOnly=true\n" +
            "library.aspectjrt=" + AJC + "\n");
    assertTrue(messages.toString(), build());
    assertTrue(messages.toString().contains("Weaving classes"));
    // Greeter.java is compiled by javac, not ajc, and the trace output shows that the classes were
    // woven afterwards.
    assertFalse(messages.toString().contains("Compiling Greeter.java"));
    assertEquals("[trace]\nHello you\n", run("demo.Main", "out/app/production", "out/aspects/production"));
  }

  @Test
  public void otherCompilerLeavesTheBuildToJavac() throws Exception {
    // With compiler=Javac the aspect path has no effect: there are no messages and no trace.
    project("compiler=Javac\nmodule.app.aspectPath=aspects\n");
    assertTrue(build());
    assertEquals("[]", messages.toString());
    assertEquals("Hello you\n", run("demo.Main", "out/app/production"));
  }

  @Test
  public void configurationErrorsAbort() throws Exception {
    // aspects now depends on app while app depends on aspects, a cycle the build must reject.
    project("module.aspects.dependencies=app\n");
    assertFalse(build());
    assertTrue(messages.toString(), messages.toString().contains("modules that depend on each other: [app, aspects]"));

    // A description without ajc.path gives a project with no AspectJ compiler settings.
    write("project.properties", "compiler=ajc\nmodules=app\nmodule.app.src=app/src\n");
    assertFalse(build());
    assertTrue(messages.toString().contains("Compiler settings component not initialized"));
  }
}
