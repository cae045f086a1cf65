// Stand-in for the host build process's project model.
package org.jetbrains.jps.model;

/** The key under which a container holds an element of type E. */
public class JpsElementChildRole<E> {
}
