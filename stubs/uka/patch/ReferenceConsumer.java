/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.patch;

/**
 * Receives the references an object holds.
 */
public interface ReferenceConsumer {
    void consume(Object reference);
}
