/* Stand-in for the uka transport, patch and lang libraries: what generated code calls, in one JVM. */
package uka.transport;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads what a MarshalStream wrote; a transportable object is made by its constructor
 * (UnmarshalStream, int), which registers it before reading its fields, so cycles come back.
 */
public class UnmarshalStream extends DataInputStream {
    private final HashMap<Integer, Object> objects = new HashMap<Integer, Object>();

    public UnmarshalStream(InputStream in) {
	super(in);
    }

    public void register(Object o, int id) {
	objects.put(id, o);
    }

    public Object readObject() throws IOException, ClassNotFoundException {
	return readTagged();
    }

    public Object readAnonymous() throws IOException, ClassNotFoundException {
	return readTagged();
    }

    private Object readTagged() throws IOException, ClassNotFoundException {
	switch (readByte()) {
	case 0:
	    return null;
	case 1:
	    return objects.get(readInt());
	case 2:
	    return readContents(readInt());
	default:
	    return readContents(-1);
	}
    }

    private Object readContents(int id) throws IOException, ClassNotFoundException {
	String name = readUTF();
	Class<?> k = Class.forName(name, false, Thread.currentThread().getContextClassLoader());
	Object o;
	if (Transportable.class.isAssignableFrom(k)) {
	    try {
		java.lang.reflect.Constructor<?> c = k.getDeclaredConstructor(UnmarshalStream.class, int.class);
		c.setAccessible(true);
		return c.newInstance(this, id);
	    } catch (java.lang.reflect.InvocationTargetException e) {
		throw new IOException(e.getCause());
	    } catch (ReflectiveOperationException e) {
		throw new IOException(e);
	    }
	} else if (k.isArray()) {
	    int n = readInt();
	    o = java.lang.reflect.Array.newInstance(k.getComponentType(), n);
	    register(o, id);
	    for (int i = 0; i < n; i++)
		java.lang.reflect.Array.set(o, i, readElement(k.getComponentType()));
	    return o;
	}
	String v = readUTF();
	if (k == String.class)
	    o = v;
	else if (k == Character.class)
	    o = v.charAt(0);
	else
	    try {
		o = k.getMethod("valueOf", String.class).invoke(null, v);
	    } catch (ReflectiveOperationException e) {
		throw new IOException(e);
	    }
	register(o, id);
	return o;
    }

    private Object readElement(Class<?> type) throws IOException, ClassNotFoundException {
	if (!type.isPrimitive())
	    return readTagged();
	if (type == boolean.class)
	    return readBoolean();
	if (type == char.class)
	    return readChar();
	if (type == long.class)
	    return readLong();
	if (type == float.class)
	    return readFloat();
	if (type == double.class)
	    return readDouble();
	int v = readInt();
	return type == byte.class ? (Object)(byte)v : type == short.class ? (Object)(short)v : (Object)v;
    }
}
