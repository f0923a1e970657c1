/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.transport;

import java.util.IdentityHashMap;

/**
 * Copies object graphs: each object once, so shared references and cycles are kept.
 */
public class DeepClone {
    private final IdentityHashMap<Object, Object> copies = new IdentityHashMap<Object, Object>();

    /** records the copy of an original */
    public void add(Object original, Object copy) {
	copies.put(original, copy);
    }

    public Object doDeepClone(Object o) throws CloneNotSupportedException {
	if (o == null)
	    return null;
	Object copy = copies.get(o);
	if (copy != null)
	    return copy;
	if (o instanceof Transportable)
	    return ((Transportable)o).deepClone(this);
	Class<?> k = o.getClass();
	if (!k.isArray())
	    return o; // immutable
	int n = java.lang.reflect.Array.getLength(o);
	copy = java.lang.reflect.Array.newInstance(k.getComponentType(), n);
	add(o, copy);
	for (int i = 0; i < n; i++) {
	    Object e = java.lang.reflect.Array.get(o, i);
	    java.lang.reflect.Array.set(copy, i, k.getComponentType().isPrimitive() ? e : doDeepClone(e));
	}
	return copy;
    }
}
