// Stand-in for the host build process's API.
package org.jetbrains.jps.builders;

public interface BuildTarget<R> {
}
