/*
 * Builds a greeting by wrapping the given name in "Hello, " and "!".
 */
package demo;

public class Greeter {
  public String greet(String name) {
    return "Hello, " + name + "!";
  }
}
