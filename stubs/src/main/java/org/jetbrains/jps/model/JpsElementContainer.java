// Stand-in for the host build process's project model.
package org.jetbrains.jps.model;

import java.util.HashMap;
import java.util.Map;

public class JpsElementContainer {
  private final Map<JpsElementChildRole<?>, Object> myChildren = new HashMap<>();

  @SuppressWarnings("unchecked")
  public <E> E getChild(JpsElementChildRole<E> role) {
    return (E)myChildren.get(role);
  }

  public <E> void setChild(JpsElementChildRole<E> role, E child) {
    myChildren.put(role, child);
  }
}
