/*
 * Gathers what source generation needs about one method: its modifiers in three forms, result
 * type, names, parameters, and four variants of its thrown-exception list. It can be built from a
 * method definition, a method symbol or a bare method type. Each chains to the next, and the
 * definition constructor then replaces the generated parameters with the declared ones. setThrown
 * derives the exception variants from each other. set pushes everything into a
 * SourceGenerator.Scope as template variables. SortedParams and the static modifier helpers let
 * callers split parameters by kind and adapt modifiers for the generated classes.
 */
package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeInfo;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Name;

/**
 * Holds information about a method: its name, modifiers, result type,
 * parameters and thrown exception types.
 */
public class MethodInfo implements Flags {
    public int flags; // meths flags
    /**
     * Derived by methodImplModifiers whenever setFlags runs; never set on its own.
     */
    public int flagsimpl; // meths flags (possibly restricted)
    /**
     * Derived by methodHandleModifiers whenever setFlags runs.
     */
    public int flagshandle; // meths flags (possibly restricted)
    public Type type;
    public Name fun;
    /**
     * setName sets this to the same name as fun; only a later setImplName call makes them differ.
     */
    public Name funimpl;
    public List<ParamInfo> params;
    public List<Type> thrown;     // meths thrown exception types
    public List<Type> thrownimpl; // meths thrown impl exception types
    public List<Type> thrownstub; // meths thrown stub exception types
    /**
     * Built by setThrown but not exported by set.
     */
    public List<Type> thrownwrap; // meths thrown exceptions plus Error and RuntimeException

    public static class ParamInfo {
	public int flags;
	public Name name;
	public Type type;

	public ParamInfo(Type type, Name name) {
	    this(0, type, name);
	}
	public ParamInfo(int flags, Type type, Name name) {
	    this.flags = flags;
	    this.name = name;
	    this.type = type;
	}
    }

    /**
     * Shallow copy: all lists are shared with o, not duplicated.
     */
    public MethodInfo(MethodInfo o) {
	flags = o.flags;
	flagsimpl = o.flagsimpl;
	flagshandle = o.flagshandle;
	type = o.type;
	fun = o.fun;
	funimpl = o.funimpl;
	params = o.params; //the parameter list is constant
	thrown = o.thrown;
	thrownimpl = o.thrownimpl;
	thrownstub = o.thrownstub;
	thrownwrap = o.thrownwrap;
    }

    /**
     * builds a MethodInfo structure from a method definition 
     */
    public MethodInfo(JPSymtab syms, Tree.MethodDef md) {
	this(syms, md, false);
    }

    /**
     * builds a MethodInfo structure from a method definition 
     */
    public MethodInfo(JPSymtab syms, Tree.MethodDef md, boolean canMigrate) {
	// The chained constructors fill params with generated names p0, p1 and so on. This loop then
	// rebuilds params from the declared parameters, keeping their names and flags but taking the
	// types from the symbol's argtypes.
	this(syms, md.sym, canMigrate);
	ListBuffer<ParamInfo> l = new ListBuffer<ParamInfo>();
	List<Tree> p = md.params;
	List<Type> t = ((Type.MethodType)md.sym.type).argtypes;
	// Walks the declared parameters and the argument types in step; the loop ends when the
	// parameter list is exhausted.
	while (p.nonEmpty()) {
	    l.append(new ParamInfo(((Tree.VarDef)p.head).flags, t.head,
				   ((Tree.VarDef)p.head).name));
	    p = p.tail;
	    t = t.tail;
	}
	params = l.toList();
    }

    /**
     * builds a MethodInfo structure from a symbol
     */
    public MethodInfo(JPSymtab syms, Symbol.MethodSymbol meth) {
	this(syms, meth, false);
    }
    /**
     * builds a MethodInfo structure from a symbol
     */
    public MethodInfo(JPSymtab syms, Symbol.MethodSymbol meth, boolean canMigrate) {
	this(syms, (Type.MethodType)meth.type, canMigrate);
	// Flags are set before the name; the two calls are independent, and setFlags also fills
	// flagsimpl and flagshandle.
	setFlags(meth.flags());
	setName(meth.name);
    }
    /**
     * builds a MethodInfo structure from a type
     */
    public MethodInfo(JPSymtab syms, Type.MethodType type) {
	this(syms, type, false);
    }
    public MethodInfo(JPSymtab syms, Type.MethodType type, boolean canMigrate) {
	this.type = type.restype;
	// Runs before initParameters; canMigrate decides whether movedExceptionType joins the impl,
	// stub and wrap lists.
	setThrown(syms, type.thrown, canMigrate);
	initParameters(type.argtypes);
    }

    /**
     * generate parameter list
     */
    public void initParameters(List<Type> types) {
	ListBuffer<ParamInfo> l = new ListBuffer<ParamInfo>();
	int i = 0;
	while (types.nonEmpty()) {
	    // Synthesizes positional names: three types give p0, p1, p2, all with flags 0.
	    l.append(new ParamInfo(types.head, Name.fromString("p"+(i++))));
	    types = types.tail;
	}
	params = l.toList();
    }
    public List<Type> getParameterTypes() {
	ListBuffer<Type> b = new ListBuffer<Type>();
	for (List<ParamInfo> l = this.params; l.nonEmpty(); l = l.tail) {
	    b.append(l.head.type);
	}
	return b.toList();
    }

    /**
     * sets the thrown exceptions, including the impl, stub and wrapper variants
     */
    public void setThrown(JPSymtab syms, List<Symbol.ClassSymbol> thrown, boolean canMigrate) {
	Type[] t, timpl;
	int idx;
	List<Symbol.ClassSymbol> e;

	/* Get the "thrown" list for the original method */
	idx = 0;
	// The array is sized to the list length so every slot is filled before normalization nulls the
	// redundant ones.
	t = new Type[thrown.length()];
	for (e = thrown; e.nonEmpty(); e = e.tail)
	    t[idx++] = e.head.type;
	
	normalizeExceptionTable(t);
	this.thrown = makeList(t);

	/* Get the "thrownimpl" list for the original method */
	idx = 0;
	// One extra slot only when canMigrate, for the moved exception appended after the normalized
	// thrown types.
	timpl = new Type[this.thrown.length() + (canMigrate ? 1 : 0)];
	for (List<Type> l = this.thrown; l.nonEmpty(); l = l.tail)
	    timpl[idx++] = l.head;
	if (canMigrate) {
	    timpl[idx++] = syms.movedExceptionType;
	}
	// Normalizing again drops movedExceptionType if it is a subtype of a declared exception, or
	// drops declared exceptions that are subtypes of it.
	normalizeExceptionTable(timpl);
	this.thrownimpl = makeList(timpl);

	/* Get the "thrownstub" list for the original method */
	setThrownStub(syms, this.thrownimpl);

	/* Get the "thrownwrap" list for the original method */
	setThrownWrap(syms, this.thrownimpl);
    }
    private void setThrownStub(JPSymtab syms, List<Type> thrownimpl) {
	int idx = 0;
 	Type[] s = new Type[thrownimpl.length() + 1];
	for (List<Type> l = thrownimpl; l.nonEmpty(); l = l.tail)
	    s[idx++] = l.head;
	// The stub variant adds remoteExceptionType, and normalization keeps only the most general
	// entries.
	s[idx++] = syms.remoteExceptionType;
	normalizeExceptionTable(s);
	this.thrownstub = makeList(s);
    }

    private void setThrownWrap(JPSymtab syms, List<Type> thrownimpl) {
	int idx = 0;
 	Type[] s = new Type[thrownimpl.length() + 2];
	for (List<Type> l = thrownimpl; l.nonEmpty(); l = l.tail)
	    s[idx++] = l.head;
	// Error and RuntimeException are appended last, so any listed exception that is a subtype of
	// either is removed.
	s[idx++] = syms.errorType;
	s[idx++] = syms.runtimeExceptionType;
	normalizeExceptionTable(s);
	this.thrownwrap = makeList(s);
    }

    /**
     * Works in place: for each surviving entry x it nulls every other entry that is a subtype of
     * x. Given [FileNotFoundException, IOException], x=0 removes nothing, and x=1 nulls slot 0
     * because FileNotFoundException is a subtype of IOException. Null slots are skipped both as x
     * and as y.
     */
    private void normalizeExceptionTable(Type[] t) {
        for (int x = 0; x < t.length; x++) {
	    if (t[x] == null) {
		continue;
	    }
            // drop every other entry that is a subtype of entry x
            for (int y = 0; y < t.length; y++) {
		if (x == y) {
		    continue;
		}
		if (t[y] == null) {
		    continue;
		}
                if (t[y].subType(t[x])) {
                    t[y] = null;
                }
	    }
	}
    }

    /**
     * Keeps array order and skips nulled slots, so the result lists the survivors of
     * normalizeExceptionTable in their original order.
     */
    private List<Type> makeList(Type[] t) {
	ListBuffer<Type> l = new ListBuffer<Type>();
	for(int i = 0; i < t.length; i++)
	    if (t[i] != null)
		l.append(t[i]);
	return l.toList();
    }

    public MethodInfo() {
    }

    /** sets the method name */
    public void setName(Name name) {
	// Also resets funimpl, so call setImplName after setName if the two should differ.
	this.fun = name;
	setImplName(name);
    }

    /** sets the method name (_Impl) */
    public void setImplName(Name name) {
	this.funimpl = name;
    }

    /** sets the method modifiers */
    public void setFlags(int flags) {
	this.flags = flags;
	this.flagsimpl = methodImplModifiers(flags);
	this.flagshandle = methodHandleModifiers(flags);
    }

    /**
     * sets the template variables for a method
     */
    public void set(SourceGenerator.Scope scope) {
	// Exports all fields except thrownwrap, then builds the parameter and argument strings.
	scope.set("flags", flags);
	scope.set("flagshandle", flagshandle);
	scope.set("flagsimpl", flagsimpl);
	scope.set("type", type);
	scope.set("fun", fun);
	scope.set("funimpl", funimpl);
	scope.set("thrown", createThrown(thrown));
	scope.set("thrownimpl", createThrown(thrownimpl));
	scope.set("thrownstub", createThrown(thrownstub));
	StringBuffer paramsS = new StringBuffer();
	StringBuffer argsS = new StringBuffer();

	for (List<ParamInfo> l = this.params; l.nonEmpty(); l = l.tail) {
	    // A separator goes before every element except the first, detected by comparing with the
	    // list head by identity.
	    if (l != this.params) {
		paramsS.append(", ");
		argsS.append(", ");
	    }
	    paramsS.append(TreeInfo.flagNames(l.head.flags));
	    // The space after the modifier text is added only when the flag bits under mask 0x2fff are
	    // nonzero. For params (final int a, String b) this gives params "final int a, String b"
	    // and args "a, b".
	    if ((l.head.flags & 0x2fff) != 0)
		paramsS.append(' ');
	    paramsS.append(l.head.type.toString());
	    paramsS.append(' ');
	    paramsS.append(l.head.name.toString());
	    argsS.append(l.head.name.toString());
	}

	scope.set("args", argsS.toString());
	scope.set("params", paramsS.toString());
	// Void is detected by identity with Type.voidType.
	setReturn(scope, type == Type.voidType);
    }

    /** create subscript expression for arrays */
    public String createSubscript() {
	// For parameters i and j this produces "[i][j]"; with no parameters it produces an empty
	// string.
	StringBuffer subscr = new StringBuffer();

	for (List<ParamInfo> l = this.params; l.nonEmpty(); l = l.tail) {
	    subscr.append('[');
	    subscr.append(l.head.name.toString());
	    subscr.append(']');
	}
	return subscr.toString();
    }

    /** create comma separated list "X, Y, Z" of exception names */
    public String createThrown(List<Type> _thrown) {
	StringBuffer b = new StringBuffer();


	for (List<Type> l = _thrown; l.nonEmpty(); l = l.tail) {
	    if (l != _thrown) {
		b.append(", ");
	    }
	    // Uses the fully qualified class name of each type, so java.io.IOException is never
	    // shortened.
	    b.append(l.head.tsym.fullName().toString());
	}
	return b.toString();
    }

    /** create proper return statements */
     public static void setReturn(SourceGenerator.Scope scope, boolean isVoid) {
	// Exactly one of the two variables holds "return": returnEarly for non-void methods,
	// returnLate for void ones.
	scope.set("returnEarly", isVoid?"":"return");
	scope.set("returnLate", isVoid?"return":"");
     }

    /**
     * Splits the parameters into basic-typed and object-typed ones,
     * each with their types and names, and sums up the size of the
     * basic-typed ones.
     */
    public static class SortedParams {

	public ListBuffer<Type> basicTypes;
	public ListBuffer<Name> basicNames;
	public ListBuffer<Type> objectTypes;
	public ListBuffer<Name> objectNames;
	public SortedParams(MethodInfo minfo) {
	    this.basicTypes = new ListBuffer<Type>();
	    this.basicNames = new ListBuffer<Name>();

	    this.objectTypes = new ListBuffer<Type>();
	    this.objectNames = new ListBuffer<Name>();

	    for (List<ParamInfo> l = minfo.params; l.nonEmpty(); l = l.tail) {
		// Type tags up to BOOLEAN count as basic; every other tag, including arrays and classes, goes
		// to the object lists, in the original parameter order.
		if (l.head.type.tag <= TypeTags.BOOLEAN) {
		    basicTypes.append(l.head.type);
		    basicNames.append(l.head.name);
		    // Each basic parameter's byte size comes from KaRMIcGenerator.SIZEOF, indexed through
		    // KaRMIcGenerator.IDX by the type tag.
		    basicSize +=  KaRMIcGenerator.SIZEOF[KaRMIcGenerator.IDX[l.head.type.tag]];
		}
		else {
		    objectTypes.append(l.head.type);
		    objectNames.append(l.head.name);
		}
	    }
	}
	/**
	 * Declared after the constructor, but the field initializer still runs before the constructor
	 * body, so the sum starts at 0.
	 */
	public int basicSize = 0;
    }

    /**
     * Strips ABSTRACT, PRIVATE, PROTECTED and SYNCHRONIZED and forces PUBLIC, keeping every other
     * bit. A private synchronized static method becomes public static.
     */
    public static int methodHandleModifiers(int flags) {
        flags &= ~ABSTRACT;
        flags &= ~PRIVATE;
        flags &= ~PROTECTED;
        flags |= PUBLIC;
        flags &= ~SYNCHRONIZED;
        return  flags;
    }

    public static int methodImplModifiers(int flags) {
        // Keeps only FINAL, SYNCHRONIZED and ABSTRACT from the input and always adds PUBLIC. A
        // private synchronized static method becomes public synchronized.
        flags = PUBLIC | (flags & FINAL) | (flags & SYNCHRONIZED) | (flags & ABSTRACT);
        return flags;
    }

    public static int methodReplicatedClassModifiers(int flags) {
        // Computes exactly what methodImplModifiers computes.
        flags = PUBLIC | (flags & FINAL) | (flags & SYNCHRONIZED) | (flags & ABSTRACT);
        return flags;
    }

    public static int methodClassImplModifiers(int flags) {
        // Only the access bits change: PRIVATE and PROTECTED are cleared and PUBLIC is set.
        // SYNCHRONIZED, ABSTRACT and the other bits pass through.
        flags &= ~PRIVATE;
        flags &= ~PROTECTED;
        flags |= PUBLIC;
        return flags;
    }
}
