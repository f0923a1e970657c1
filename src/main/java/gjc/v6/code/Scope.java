package gjc.v6.code;

import gjc.v6.util.Name;

/**
 * The symbols of a class, block or package by name; later entries shadow earlier ones.
 */
public class Scope {
    /** ends every lookup chain */
    static final Entry sentinel = new Entry(null, null, null, null);

    private final java.util.HashMap<Name, Entry> table = new java.util.HashMap<Name, Entry>();
    /** all entries, the latest first */
    public Entry elems;

    public void enter(Symbol sym) {
	Entry old = table.get(sym.name);
	Entry e = new Entry(sym, this, old == null ? sentinel : old, elems);
	table.put(sym.name, e);
	elems = e;
    }

    /** the entries named name, chained by next(), ending in an entry without symbol */
    public Entry lookup(Name name) {
	Entry e = table.get(name);
	return e == null ? sentinel : e;
    }

    public static class Entry {
	public Symbol sym;
	public Scope scope;
	private final Entry shadowed;
	public final Entry sibling;

	Entry(Symbol sym, Scope scope, Entry shadowed, Entry sibling) {
	    this.sym = sym;
	    this.scope = scope;
	    this.shadowed = shadowed;
	    this.sibling = sibling;
	}

	public Entry next() {
	    return shadowed;
	}
    }
}
