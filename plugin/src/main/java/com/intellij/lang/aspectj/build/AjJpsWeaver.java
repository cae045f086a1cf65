/*
 * Weaves aspects into the class files that a module target's compiler has just produced. build
 * puts together a class path from the chunk's platform and compilation class paths. It also builds
 * an aspect path that ends with the target's own output directory, and hands both to a
 * WeavingAdaptor subclass. That subclass rewrites each compiled class in place in the output
 * consumer and collects every extra class the weaver generates. Only after all classes are woven
 * does it save those extra classes and register them with the consumer.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.weaver.IUnwovenClassFile;
import org.aspectj.weaver.tools.GeneratedClassHandler;
import org.aspectj.weaver.tools.WeavingAdaptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.ProjectPaths;
import org.jetbrains.jps.incremental.BinaryContent;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.CompiledClass;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.messages.ProgressMessage;

public class AjJpsWeaver {
  private static final Logger LOG = Logger.getInstance(AjJpsWeaver.class);

  private final CompileContext myContext;
  private final ModuleChunk myChunk;
  private final ModuleLevelBuilder.OutputConsumer myConsumer;
  private final ModuleBuildTarget myTarget;
  private final AjCompilerSettings myCompilerSettings;
  private final AjModuleSettings myModuleSettings;

  public AjJpsWeaver(@NotNull CompileContext context,
                     @NotNull ModuleChunk chunk,
                     @NotNull ModuleLevelBuilder.OutputConsumer consumer,
                     @NotNull ModuleBuildTarget target,
                     @NotNull AjCompilerSettings settings) {
    myContext = context;
    myChunk = chunk;
    myConsumer = consumer;
    myTarget = target;
    myCompilerSettings = settings;
    myModuleSettings = AjJpsModuleSettings.getSettings(target.getModule());
  }

  public ModuleLevelBuilder.ExitCode build() throws ProjectBuildException, IOException {
    if (LOG.isDebugEnabled()) LOG.debug("starting weaver for target: " + myTarget);
    myContext.processMessage(new ProgressMessage(AjJpsBundle.message("aj.progress.weaving")));

    // The handler is told to show weave info only when the compiler command-line parameters
    // contain the exact token -showWeaveInfo.
    AjCompilerMessageHandler messageHandler = new AjCompilerMessageHandler(myContext, myCompilerSettings.cmdLineParams.contains("-showWeaveInfo"));

    String targetDir = AjBuilderBase.getTargetDir(myTarget);
    // Platform class path entries come first, then the chunk's compilation class path, each as a
    // plain file path that toUrls later turns into a URL.
    List<String> classPath = ContainerUtil.newArrayList();
    for (File file : ProjectPaths.getPlatformCompilationClasspath(myChunk, false)) {
      classPath.add(file.getPath());
    }
    for (File file : ProjectPaths.getCompilationClasspath(myChunk, false)) {
      classPath.add(file.getPath());
    }
    List<String> aspectPath = AjBuilderBase.getAspectPath(myTarget, myModuleSettings);
    // Appending the output directory puts aspects compiled into this target itself on the aspect
    // path, after the configured entries.
    aspectPath.add(targetDir);
    MyWeavingAdaptor weaver = new MyWeavingAdaptor(classPath, aspectPath, targetDir, messageHandler);
    weaver.weaveClasses(myConsumer, myTarget);

    // The exit code depends only on whether errors were reported through the handler, so a run
    // that wove nothing still returns OK.
    return messageHandler.hasErrors() ? ModuleLevelBuilder.ExitCode.ABORT : ModuleLevelBuilder.ExitCode.OK;
  }


  private static class MyWeavingAdaptor extends WeavingAdaptor {
    /**
     * Every call on this proxy does nothing and returns null, so the adaptor's generated-class
     * callbacks have no effect; weaveClass reads generated classes from the inherited
     * generatedClasses map instead.
     */
    private static final GeneratedClassHandler dummyClassHandler =
      (GeneratedClassHandler)Proxy.newProxyInstance(AjJpsWeaver.class.getClassLoader(),
                                                    new Class[]{GeneratedClassHandler.class},
                                                    new InvocationHandler() {
                                                      @Override
                                                      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                                        return null;
                                                      }
                                                    });

    private final String myTargetDir;
    /**
     * Filled across all weaveClass calls and drained by weaveClasses once the whole batch is
     * woven.
     */
    private final Collection<CompiledClass> myGeneratedClasses;

    public MyWeavingAdaptor(List<String> classPath, List<String> aspectPath, String targetDir,
                            AjCompilerMessageHandler messageHandler) {
      super(dummyClassHandler, toUrls(classPath), toUrls(aspectPath));
      myTargetDir = targetDir;
      myGeneratedClasses = ContainerUtil.newArrayList();
      // Set after super so weaving messages go to the handler that build later checks for errors.
      setMessageHandler(messageHandler);
    }

    private static URL[] toUrls(List<String> paths) {
      try {
        URL[] urls = new URL[paths.size()];
        String prefix = SystemInfo.isWindows ? "file:///" : "file://";
        for (int i = 0; i < paths.size(); i++) {
          urls[i] = new URL(prefix + paths.get(i));
        }
        return urls;
      }
      catch (MalformedURLException e) {
        // One malformed entry stops the whole conversion with an AjBuildException that carries
        // only the original message.
        throw new AjBuilderBase.AjBuildException(e.getMessage());
      }
    }

    public void weaveClasses(ModuleLevelBuilder.OutputConsumer consumer, ModuleBuildTarget target) throws IOException {
      Map<String, CompiledClass> compiledClasses = consumer.getCompiledClasses();
      // Woven bytes replace each class's content in place, so the consumer holds the new content
      // without registering it again.
      for (CompiledClass compiledClass : compiledClasses.values()) {
        weaveClass(compiledClass, compiledClasses);
      }
      // Generated classes are written to their files and registered only here, after every
      // compiled class has been woven.
      for (CompiledClass generatedClass : myGeneratedClasses) {
        generatedClass.save();
        consumer.registerCompiledClass(target, generatedClass);
      }
    }

    private void weaveClass(CompiledClass compiledClass, Map<String, CompiledClass> compiledClasses) throws IOException {
      // Snapshot of the names generated before this call, so that only classes produced by weaving
      // this particular class are attributed to it below.
      Set<String> prevClasses = ContainerUtil.newHashSet(generatedClasses.keySet());
      byte[] original = compiledClass.getContent().getBuffer();
      byte[] woven = weaveClass(compiledClass.getClassName(), original);
      // Reference comparison: the content is replaced only when the adaptor hands back a different
      // array; null is how the adaptor says that it left the class unchanged.
      if (woven != null && woven != original) {
        compiledClass.setContent(new BinaryContent(woven));
      }
      for (Map.Entry<String, IUnwovenClassFile> entry : generatedClasses.entrySet()) {
        String generatedClassName = entry.getKey();
        // Names already in the compiled-class map are skipped because they belong to ordinary
        // compiled classes.
        if (!prevClasses.contains(generatedClassName) && !compiledClasses.containsKey(generatedClassName)) {
          // Package dots become directory separators under the output directory, e.g. a.b.Gen maps
          // to a/b/Gen.class inside myTargetDir.
          File file = new File(myTargetDir, generatedClassName.replace('.', File.separatorChar) + ".class");
          BinaryContent content = new BinaryContent(entry.getValue().getBytes());
          // The generated class takes the source files of the class whose weaving produced it.
          CompiledClass generatedClass = new CompiledClass(file, compiledClass.getSourceFiles(), generatedClassName, content);
          myGeneratedClasses.add(generatedClass);
        }
      }
    }
  }
}
