/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.patch;

/**
 * An object that hands its references to a consumer.
 */
public interface Patchable {
    void descendReferences(ReferenceConsumer consumer);
}
