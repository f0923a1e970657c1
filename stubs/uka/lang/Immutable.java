/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.lang;

/**
 * Marks classes whose objects never change, so they are marshalled by value and not cloned.
 */
public interface Immutable {
}
