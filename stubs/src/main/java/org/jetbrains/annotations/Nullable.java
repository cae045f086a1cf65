// Stand-in for the host's utility class.
package org.jetbrains.annotations;

public @interface Nullable {
}
