// Stand-in for the host's utility class.
package com.intellij.compiler.instrumentation;

import org.objectweb.asm.ClassReader;

public class FailSafeClassReader extends ClassReader {
  public FailSafeClassReader(byte[] bytes) {
    super(bytes);
  }
}
