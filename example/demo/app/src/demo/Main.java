/*
 * Prints Greeter's greeting for "AspectJ", that is "Hello, AspectJ!", to standard output.
 */
package demo;

public class Main {
  public static void main(String[] args) {
    System.out.println(new Greeter().greet("AspectJ"));
  }
}
