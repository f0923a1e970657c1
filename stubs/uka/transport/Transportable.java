/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.transport;

import java.io.IOException;

/**
 * An object that marshals itself to a MarshalStream and deep-clones itself. Its class also has
 * a constructor (UnmarshalStream, int) that reads it back and registers it under the int.
 */
public interface Transportable extends Cloneable {
    void marshal(MarshalStream stream) throws IOException;

    Object deepClone(DeepClone helper) throws CloneNotSupportedException;
}
