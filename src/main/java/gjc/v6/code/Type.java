package gjc.v6.code;

import gjc.v6.util.List;

/**
 * Types. Each class has one class type (the erased one), which symbols and trees use; type
 * arguments (parameterized instances) and type variables appear only in generic signatures
 * (Symbol.gtype) and in the types of expressions, where type variables are replaced by their
 * bounds.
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
	return tag == BOT && (t.tag == CLASS || t.tag == ARRAY);
    }

    /** the type without type arguments and type variables */
    public Type erasure() {
	return this;
    }

    /** the type with every type variable replaced by its bound */
    public Type strip() {
	return this;
    }

    /** the type with the variables from replaced by the types to */
    public Type subst(List<Type> from, List<Type> to) {
	return this;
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
	public List<Type> interfaces_field = new List<Type>();
	public Type outer_field;

	/** the type arguments of a parameterized instance; empty for the class's own type */
	public List<Type> typarams_field = new List<Type>();

	public ClassType(Symbol.ClassSymbol tsym) {
	    super(CLASS, tsym);
	}

	/** the parameterized instance of tsym with the given arguments */
	public ClassType(Symbol.TypeSymbol tsym, List<Type> typarams) {
	    super(CLASS, tsym);
	    this.typarams_field = typarams;
	}

	public Type supertype() {
	    ((Symbol.ClassSymbol)tsym).complete();
	    return tsym.type != this ? tsym.type.supertype() : supertype_field;
	}

	public List<Type> interfaces() {
	    ((Symbol.ClassSymbol)tsym).complete();
	    return tsym.type != this ? tsym.type.interfaces() : interfaces_field;
	}

	public Type erasure() {
	    return tsym.type;
	}

	public Type strip() {
	    return subst(new List<Type>(), new List<Type>());
	}

	public Type subst(List<Type> from, List<Type> to) {
	    if (typarams_field.isEmpty())
		return this;
	    gjc.v6.util.ListBuffer<Type> args = new gjc.v6.util.ListBuffer<Type>();
	    for (Type t : typarams_field)
		args.append(t.subst(from, to));
	    return new ClassType(tsym, args.toList());
	}

	/** this type seen as its supertype of class sym, with type arguments; null if none */
	public Type asSuper(Symbol sym) {
	    if (tsym == sym)
		return this;
	    List<Type> formals = ((Symbol.ClassSymbol)tsym).typarams;
	    Type st = tsym.type.supertype();
	    Type r = st == null ? null : ((ClassType)st.subst(formals, typarams_field)).asSuper(sym);
	    for (List<Type> l = tsym.type.interfaces(); r == null && l.nonEmpty(); l = l.tail)
		r = ((ClassType)l.head.subst(formals, typarams_field)).asSuper(sym);
	    return r;
	}

	public Type outer() {
	    return outer_field;
	}

	public boolean subType(Type t) {
	    return asSuper(t.tsym) != null || super.subType(t);
	}

	/** the subtype of this type whose class is sym (its class type), or null */
	public Type asSub(Symbol sym) {
	    return sym.type.subType(this) ? sym.type : null;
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

	public Type erasure() {
	    Type e = elemtype.erasure();
	    return e == elemtype ? this : new ArrayType(e, tsym);
	}

	public Type strip() {
	    Type e = elemtype.strip();
	    return e == elemtype ? this : new ArrayType(e, tsym);
	}

	public Type subst(List<Type> from, List<Type> to) {
	    Type e = elemtype.subst(from, to);
	    return e == elemtype ? this : new ArrayType(e, tsym);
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

    /** a type variable; bound is its erased first bound */
    public static class TypeVar extends Type {
	public Type bound;

	public TypeVar(Symbol.TypeSymbol tsym, Type bound) {
	    super(TYPEVAR, tsym);
	    this.bound = bound;
	}

	public Type erasure() {
	    return bound;
	}

	public Type strip() {
	    return bound;
	}

	public Type subst(List<Type> from, List<Type> to) {
	    for (; from.nonEmpty() && to.nonEmpty(); from = from.tail, to = to.tail)
		if (from.head == this)
		    return to.head;
	    return this;
	}

	public String toString() {
	    return tsym.name.toString();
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

	public Type subst(List<Type> from, List<Type> to) {
	    gjc.v6.util.ListBuffer<Type> args = new gjc.v6.util.ListBuffer<Type>();
	    for (Type t : argtypes)
		args.append(t.subst(from, to));
	    return new MethodType(args.toList(), restype.subst(from, to), thrown);
	}

	public Type erasure() {
	    gjc.v6.util.ListBuffer<Type> args = new gjc.v6.util.ListBuffer<Type>();
	    for (Type t : argtypes)
		args.append(t.erasure());
	    return new MethodType(args.toList(), restype.erasure(), thrown);
	}

	public String toString() {
	    return "(" + argtypes + ")" + restype;
	}
    }
}
