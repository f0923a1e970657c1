/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.transport;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;

/**
 * Writes object graphs: each object once, later references to it as its number.
 * Tags: 0 null, 1 reference to an object written before, 2 a new object, 3 a value without
 * identity (writeAnonymous).
 */
public class MarshalStream extends DataOutputStream {
    private final IdentityHashMap<Object, Integer> ids = new IdentityHashMap<Object, Integer>();

    public MarshalStream(OutputStream out) {
	super(out);
    }

    public void writeObject(Object o) throws IOException {
	if (o == null) {
	    writeByte(0);
	} else if (ids.containsKey(o)) {
	    writeByte(1);
	    writeInt(ids.get(o));
	} else {
	    int id = ids.size();
	    ids.put(o, id);
	    writeByte(2);
	    writeInt(id);
	    writeContents(o);
	}
    }

    /** writes o by value: an immutable object, or an array of them, without its identity */
    public void writeAnonymous(Object o) throws IOException {
	if (o == null)
	    writeByte(0);
	else {
	    writeByte(3);
	    writeContents(o);
	}
    }

    private void writeContents(Object o) throws IOException {
	Class<?> k = o.getClass();
	writeUTF(k.getName());
	if (o instanceof Transportable)
	    ((Transportable)o).marshal(this);
	else if (k.isArray()) {
	    int n = java.lang.reflect.Array.getLength(o);
	    writeInt(n);
	    for (int i = 0; i < n; i++)
		writeElement(k.getComponentType(), java.lang.reflect.Array.get(o, i));
	} else if (o instanceof String)
	    writeUTF((String)o);
	else if (o instanceof Number || o instanceof Boolean || o instanceof Character)
	    writeUTF(o.toString());
	else
	    throw new java.io.NotSerializableException(k.getName());
    }

    private void writeElement(Class<?> type, Object v) throws IOException {
	if (!type.isPrimitive())
	    writeObject(v);
	else if (type == boolean.class)
	    writeBoolean((Boolean)v);
	else if (type == char.class)
	    writeChar((Character)v);
	else if (type == long.class)
	    writeLong((Long)v);
	else if (type == float.class)
	    writeFloat((Float)v);
	else if (type == double.class)
	    writeDouble((Double)v);
	else
	    writeInt(((Number)v).intValue());
    }
}
