package demo;

import org.aspectj.lang.annotation.SuppressAjWarnings;

public aspect Tracing {
  // The advice applies to the modules that have this one on their aspect path.
  @SuppressAjWarnings("adviceDidNotMatch")
  before(): execution(public * demo..*.greet(..)) {
    System.out.println("[trace] entering " + thisJoinPointStaticPart.getSignature().getName());
  }
}
