package gjc.v6.util;

/**
 * An interned name: fromString gives one object per string, so names compare with ==.
 */
public final class Name {
    private static final java.util.HashMap<String, Name> table = new java.util.HashMap<String, Name>();

    private final String string;

    private Name(String string) {
	this.string = string;
    }

    public static synchronized Name fromString(String s) {
	Name n = table.get(s);
	if (n == null) {
	    n = new Name(s);
	    table.put(s, n);
	}
	return n;
    }

    public Name append(Name n) {
	return fromString(string + n.string);
    }

    /** splits a dotted name into its parts: "a.b.C" gives [a, b, C] */
    public List<Name> toList() {
	ListBuffer<Name> buf = new ListBuffer<Name>();
	for (String s : string.split("\\.", -1))
	    buf.append(fromString(s));
	return buf.toList();
    }

    public int length() {
	return string.length();
    }

    public String toString() {
	return string;
    }
}
