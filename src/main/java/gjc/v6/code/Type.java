package gjc.v6.code;

import gjc.v6.util.List;

/**
 * Types. Class types are unique per class; type variables are represented by their bounds.
 */
public class Type implements TypeTags {
    public int tag;
    public Symbol.TypeSymbol tsym;
    /** set on the types of variables that hold replicated objects */
    public boolean isReplicated;

    public static final Type byteType = prim(BYTE, "byte"), charType = prim(CHAR, "char"),
	shortType = prim(SHORT, "short"), intType = prim(INT, "int"), longType = prim(LONG, "long"),
	floatType = prim(FLOAT, "float"), doubleType = prim(DOUBLE, "double"),
	booleanType = prim(BOOLEAN, "boolean"), voidType = prim(VOID, "void");
    /** the type of null */
    public static final Type allType = prim(BOT, "null");

    private static Type prim(int tag, String name) {
	Symbol.TypeSymbol sym = new Symbol.TypeSymbol(Kinds.TYP, gjc.v6.util.Name.fromString(name), null, null);
	return sym.type = new Type(tag, sym);
    }

    public Type(int tag, Symbol.TypeSymbol tsym) {
	this.tag = tag;
	this.tsym = tsym;
    }

    public boolean isPrimitive() {
	return tag <= BOOLEAN;
    }

    /** is this type assignable to t without conversion (for primitives: the same type)? */
    public boolean subType(Type t) {
	if (this == t)
	    return true;
	if (tag == BOT)
	    return t.tag >= CLASS && t.tag <= ARRAY;
	return tag > BOOLEAN && t.tag == CLASS && t.tsym.fullName().toString().equals("java.lang.Object");
    }

    public static boolean subTypes(List<Type> ts, List<Type> ss) {
	for (; ts.nonEmpty() && ss.nonEmpty(); ts = ts.tail, ss = ss.tail)
	    if (!ts.head.subType(ss.head))
		return false;
	return ts.isEmpty() && ss.isEmpty();
    }

    public Type supertype() {
	return null;
    }

    public List<Type> interfaces() {
	return new List<Type>();
    }

    public Type elemtype() {
	return null;
    }

    public Type outer() {
	return null;
    }

    public String toString() {
	return tsym.fullName().toString();
    }

    public static class ClassType extends Type {
	public Type supertype_field;
	public List<Type> interfaces_field;
	public Type outer_field;

	public ClassType(Symbol.ClassSymbol tsym) {
	    super(CLASS, tsym);
	}

	public Type supertype() {
	    ((Symbol.ClassSymbol)tsym).complete();
	    return supertype_field;
	}

	public List<Type> interfaces() {
	    ((Symbol.ClassSymbol)tsym).complete();
	    return interfaces_field;
	}

	public Type outer() {
	    return outer_field;
	}

	public boolean subType(Type t) {
	    return asSub(t.tsym) != null || super.subType(t);
	}

	/** this type's supertype (or itself) whose symbol is sym, or null */
	public Type asSub(Symbol sym) {
	    if (tsym == sym)
		return this;
	    Type st = supertype();
	    Type r = st == null ? null : ((ClassType)st).asSub(sym);
	    for (List<Type> l = interfaces(); r == null && l.nonEmpty(); l = l.tail)
		r = ((ClassType)l.head).asSub(sym);
	    return r;
	}
    }

    public static class ArrayType extends Type {
	public Type elemtype;

	public ArrayType(Type elemtype, Symbol.TypeSymbol arrayClass) {
	    super(ARRAY, arrayClass);
	    this.elemtype = elemtype;
	}

	public Type elemtype() {
	    return elemtype;
	}

	public boolean subType(Type t) {
	    if (t.tag == ARRAY)
		return elemtype.isPrimitive() ? elemtype == t.elemtype() : elemtype.subType(t.elemtype());
	    if (t.tag != CLASS)
		return false;
	    String n = t.tsym.fullName().toString();
	    return n.equals("java.lang.Object") || n.equals("java.lang.Cloneable") || n.equals("java.io.Serializable");
	}

	public boolean equals(Object o) {
	    return o instanceof ArrayType && elemtype.equals(((ArrayType)o).elemtype);
	}

	public int hashCode() {
	    return elemtype.hashCode() * 31 + ARRAY;
	}

	public String toString() {
	    return elemtype + "[]";
	}
    }

    public static class MethodType extends Type {
	public List<Type> argtypes;
	public Type restype;
	/** the symbols of the thrown classes */
	public List<Symbol.ClassSymbol> thrown;

	@SuppressWarnings("unchecked")
	public MethodType(List<Type> argtypes, Type restype, List<?> thrown) {
	    super(METHOD, null);
	    this.argtypes = argtypes;
	    this.restype = restype;
	    this.thrown = (List<Symbol.ClassSymbol>)thrown;
	}

	public String toString() {
	    return "(" + argtypes + ")" + restype;
	}
    }
}
