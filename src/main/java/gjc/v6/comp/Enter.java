/*
 * Enters the classes of parsed units in two passes and lets each class fill in its members lazily,
 * when it is first used. enter creates package symbols and enters every top-level and member
 * class, recording its tree and Env and making this object its completer; only then are package
 * names and imports resolved, so an import can name a class from any unit. complete reads the
 * stored tree to give a class its type parameters, supertypes, fields, method signatures and,
 * where needed, a default constructor. attribType and resolve turn type trees into types through
 * the Env chain, member lookup, imports and java.lang, and resolveMethod picks the most specific
 * overload.
 */
package gjc.v6.comp;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Flags;
import gjc.v6.code.Kinds;
import gjc.v6.code.Scope;
import gjc.v6.code.Symbol;
import gjc.v6.code.Symbol.ClassSymbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.jp.JPSymtab;
import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

import java.util.HashMap;

/**
 * Enters the classes of parsed units and, when a class is first used, its supertypes and
 * members; resolves the names of types, variables and methods in an environment.
 */
public class Enter implements Flags, Kinds, TypeTags, Symbol.Completer {
    /** a scope of names, nested in the next one; owner is its class, method or package */
    public static class Env {
	final Env next;
	final Scope scope;
	final Symbol owner;
	final TopLevel unit;

	/**
	 * Links to an enclosing Env; lookups walk from this scope outward through next until null.
	 */
	Env(Env next, Symbol owner, TopLevel unit, Scope scope) {
	    this.next = next;
	    this.owner = owner;
	    this.unit = unit;
	    this.scope = scope;
	}

	/**
	 * Makes a nested Env with a fresh, empty scope that keeps the enclosing unit.
	 */
	Env(Env next, Symbol owner) {
	    this(next, owner, next.unit, new Scope());
	}

	ClassSymbol enclClass() {
	    return owner.enclClass();
	}
    }

    protected final ClassReader reader;
    protected final JPSymtab syms;
    protected final Log log;
    protected final Type objectType;
    /**
     * Holds each entered class's tree until complete removes it.
     */
    private final HashMap<ClassSymbol, ClassDef> defs = new HashMap<ClassSymbol, ClassDef>();
    /**
     * Kept after completion, so a class's Env, where its type parameters live, can be found again.
     */
    protected final HashMap<ClassSymbol, Env> classEnvs = new HashMap<ClassSymbol, Env>();
    /**
     * Maps each source method symbol to the Env that holds its own type parameters, nested in its
     * class's Env.
     */
    protected final HashMap<Symbol, Env> methodEnvs = new HashMap<Symbol, Env>();
    /** the class or interface an anonymous class extends */
    protected final HashMap<ClassSymbol, Type> anonymousSupers = new HashMap<ClassSymbol, Type>();

    public Enter(JPSymtab syms, Log log) {
	this.reader = syms.reader;
	this.syms = syms;
	this.log = log;
	this.objectType = syms.objectType;
    }

    protected void error(int pos, String msg) {
	log.error(pos, msg);
    }

    /** enters the classes of the units, then their imports */
    public void enter(List<TopLevel> units) {
	for (TopLevel u : units) {
	    // A unit with no package clause belongs to the empty package.
	    u.packge = u.pid == null ? Symbol.emptyPackage : reader.enterPackage(Name.fromString(u.pid.toString()));
	    u.namedImportScope = new Scope();
	    u.starImportScope = new Scope();
	    // The outermost Env's scope is the named-import scope, so top-level classes and named
	    // imports are found by walking the Env chain.
	    Env env = new Env(null, u.packge, u, u.namedImportScope);
	    for (Tree def : u.defs)
		if (def.tag == Tree.CLASSDEF)
		    u.namedImportScope.enter(enterClass((ClassDef)def, u.packge, env));
	}
	for (TopLevel u : units) {
	    // Switches the log to this unit's file so errors point at it, and restores the previous
	    // source afterwards.
	    Name prev = log.useSource(u.sourcefile);
	    Env env = new Env(null, u.packge, u, u.namedImportScope);
	    if (u.pid != null)
		resolve(u.pid, env, PCK);
	    for (Tree def : u.defs)
		if (def.tag == Tree.IMPORT) {
		    Tree q = ((Import)def).qualid;
		    // A trailing * resolves its qualifier as a type or a package, so both package and
		    // member-class star imports land in the star scope.
		    if (q.tag == Tree.SELECT && ((Select)q).name.toString().equals("*"))
			u.starImportScope.enter(resolve(((Select)q).selected, env, TYP | PCK));
		    else
			u.namedImportScope.enter(resolve(q, env, TYP));
		}
	    log.useSource(prev);
	}
    }

    /** enters a class and its member classes; they are completed on first use */
    protected ClassSymbol enterClass(ClassDef def, Symbol owner, Env env) {
	int flags = def.flags;
	// Member classes of an interface are implicitly public and static.
	if (owner.kind == TYP && (owner.flags() & INTERFACE) != 0)
	    flags |= PUBLIC | STATIC;
	// Member interfaces are implicitly static.
	if (owner.kind == TYP && (flags & INTERFACE) != 0)
	    flags |= STATIC;
	ClassSymbol c = new ClassSymbol(flags, def.name, owner);
	def.sym = c;
	// Nested and local classes record the type of their enclosing class as their outer type.
	if (owner.kind != PCK)
	    ((Type.ClassType)c.type).outer_field = owner.enclClass().type;
	// Local classes and anonymous classes, whose name is empty, are not registered by full name
	// with the reader.
	if (owner.kind != MTH && def.name != Names.empty)
	    reader.classes.put(c.fullname, c);
	if (owner.kind == TYP)
	    ((ClassSymbol)owner).members_field.enter(c);
	Env cenv = new Env(env, c);
	defs.put(c, def);
	classEnvs.put(c, cenv);
	// With this as completer, the class's supertypes and members are filled in by complete only
	// when first needed.
	c.completer = this;
	// Recurses so member classes of any depth are entered now, each inside its enclosing class's
	// Env.
	for (Tree d : def.defs)
	    if (d.tag == Tree.CLASSDEF)
		enterClass((ClassDef)d, c, cenv);
	return c;
    }

    /** enters the type parameters into env's scope; returns their type variables */
    private List<Type> enterTypeParams(List<Tree> params, Env env) {
	ListBuffer<Type> tvs = new ListBuffer<Type>();
	// Enters every parameter bounded by Object before reading any bound, so a bound may name any
	// parameter of the same list, even a later one.
	for (Tree p : params) {
	    Symbol.TypeSymbol ts = new Symbol.TypeSymbol(TYP, ((TypeParameter)p).name, null, env.owner);
	    ts.type = new Type.TypeVar(ts, objectType);
	    env.scope.enter(ts);
	    tvs.append(ts.type);
	}
	for (Tree p : params) {
	    TypeParameter tp = (TypeParameter)p;
	    Type.TypeVar tv = (Type.TypeVar)env.scope.lookup(tp.name).sym.type;
	    if (tp.extBound != null)
		tv.bound = attribType(tp.extBound, env).erasure();
	    if (tp.implBound != null)
		attribType(tp.implBound, env);
	    p.type = tv.bound;
	}
	return tvs.toList();
    }

    /** fills a source class with its type parameters, supertypes and member signatures */
    public void complete(ClassSymbol c) {
	// Removes the tree, so it is read once only.
	ClassDef def = defs.remove(c);
	Env env = classEnvs.get(c);
	Name prev = log.useSource(env.unit.sourcefile);
	Type.ClassType ct = (Type.ClassType)c.type;
	c.typarams = enterTypeParams(def.typarams, env);
	boolean intf = (c.flags_field & INTERFACE) != 0;
	ListBuffer<Type> is = new ListBuffer<Type>();
	Type sup = anonymousSupers.get(c);
	// An anonymous class built from an interface gets that interface as its only one and Object as
	// its superclass; otherwise the recorded type is its superclass.
	if (sup != null && (sup.tsym.flags() & INTERFACE) != 0) {
	    is.append(sup);
	    sup = objectType;
	}
	ct.supertype_field = sup != null ? sup : def.extending != null ? attribType(def.extending, env) : objectType;
	for (Tree i : def.implementing)
	    is.append(attribType(i, env));
	ct.interfaces_field = is.toList();
	boolean hasConstructor = false;
	for (Tree d : def.defs) {
	    if (d.tag == Tree.VARDEF) {
		VarDef v = (VarDef)d;
		Type g = attribType(v.vartype, env);
		// Interface fields are public, static and final; the symbol's type is erased while gtype
		// keeps the generic type.
		v.sym = new Symbol.VarSymbol(v.flags | (intf ? PUBLIC | STATIC | FINAL : 0), v.name, g.erasure(), c);
		v.sym.gtype = g;
		c.members_field.enter(v.sym);
	    } else if (d.tag == Tree.METHODDEF) {
		MethodDef md = (MethodDef)d;
		// Interface methods are public and abstract; the method's type is null until its signature
		// is built below.
		Symbol.MethodSymbol m = new Symbol.MethodSymbol(md.flags | (intf ? PUBLIC | ABSTRACT : 0), md.name, null, c);
		Env menv = new Env(env, m);
		methodEnvs.put(m, menv);
		// Method type parameters go into the method's own Env, so parameter, result and thrown
		// types can refer to them.
		enterTypeParams(md.typarams, menv);
		ListBuffer<Type> args = new ListBuffer<Type>();
		for (Tree p : md.params)
		    args.append(attribType(((VarDef)p).vartype, menv));
		// A missing result type, as for a constructor, gives void.
		Type res = md.restype == null ? Type.voidType : attribType(md.restype, menv);
		ListBuffer<ClassSymbol> thrown = new ListBuffer<ClassSymbol>();
		for (Tree t : md.thrown)
		    thrown.append((ClassSymbol)attribType(t, menv).tsym);
		m.gtype = new Type.MethodType(args.toList(), res, thrown.toList());
		m.type = m.gtype.erasure();
		md.sym = m;
		c.members_field.enter(m);
		// The compiler's constructor name marks a declared constructor.
		hasConstructor |= md.name == Names.init;
	    }
	}
	// A class without a declared constructor gets a no-argument void one with the class's access
	// flags; interfaces get none.
	if (!hasConstructor && !intf)
	    c.members_field.enter(new Symbol.MethodSymbol(c.flags_field & (PUBLIC | PROTECTED | PRIVATE), Names.init,
		    new Type.MethodType(new List<Type>(), Type.voidType, new List<Type>()), c));
	log.useSource(prev);
    }

    // types

    /** the type a type tree names, with type arguments and variables; sets the tree's type */
    protected Type attribType(Tree t, Env env) {
	Type r;
	switch (t.tag) {
	case Tree.TYPEIDENT:
	    r = primitive(((TypeIdent)t).typetag);
	    break;
	case Tree.TYPEARRAY:
	    r = new Type.ArrayType(attribType(((TypeArray)t).elemtype, env), reader.arrayClass);
	    break;
	case Tree.TYPEAPPLY: {
	    // A parameterized type keeps the symbol of its class and the attributed arguments.
	    Type c = attribType(((TypeApply)t).clazz, env);
	    ListBuffer<Type> args = new ListBuffer<Type>();
	    for (Tree a : ((TypeApply)t).arguments)
		args.append(attribType(a, env));
	    r = new Type.ClassType(c.tsym, args.toList());
	    break;
	}
	case Tree.TYPEPARAMETER: {
	    TypeParameter w = (TypeParameter)t;
	    r = w.extBound != null ? attribType(w.extBound, env) : objectType;
	    if (w.implBound != null)
		attribType(w.implBound, env);
	    break;
	}
	default:
	    r = resolve(t, env, TYP).type;
	}
	// The tree receives the stripped type while the caller gets the type unchanged.
	t.type = r.strip();
	return r;
    }

    static Type primitive(int tag) {
	// Indexed by type tag; index 0 has no type, so for example tag 4 yields Type.intType.
	Type[] ts = { null, Type.byteType, Type.charType, Type.shortType, Type.intType, Type.longType,
		      Type.floatType, Type.doubleType, Type.booleanType, Type.voidType };
	return ts[tag];
    }

    /** the class or package a name of kind TYP and/or PCK stands for; sets the tree's symbol */
    protected Symbol resolve(Tree t, Env env, int kind) {
	Symbol sym;
	Name name;
	if (t.tag == Tree.SELECT) {
	    Select s = (Select)t;
	    name = s.name;
	    // The qualifier of a selection may itself be a class or a package.
	    Symbol site = resolve(s.selected, env, TYP | PCK);
	    if (site.kind == PCK) {
		Name full = qualify(site, name);
		// Under a package a class is tried first, when a type is wanted, and only then a package
		// of that full name.
		sym = (kind & TYP) != 0 ? reader.findClass(full) : null;
		if (sym == null && (kind & PCK) != 0)
		    sym = reader.enterPackage(full);
	    } else
		sym = findMember(site.type, name, TYP);
	} else {
	    name = ((Ident)t).name;
	    sym = (kind & TYP) != 0 ? findType(env, name) : null;
	    if (sym == null && (kind & PCK) != 0)
		sym = reader.enterPackage(name);
	}
	// An unresolved name is reported and the symbol the reader loads for the simple name is used
	// instead.
	if (sym == null) {
	    error(t.pos, "cannot find symbol: class " + name);
	    sym = reader.loadClass(name);
	}
	// A use of a type variable is bound to its bound's symbol and type, so T extends Number is
	// treated as Number.
	if (sym.type.tag == TYPEVAR)
	    bind(t, ((Type.TypeVar)sym.type).bound.tsym, ((Type.TypeVar)sym.type).bound);
	else
	    bind(t, sym, sym.type);
	return sym;
    }

    static void bind(Tree t, Symbol sym, Type type) {
	if (t.tag == Tree.IDENT)
	    ((Ident)t).sym = sym;
	else if (t.tag == Tree.SELECT)
	    ((Select)t).sym = sym;
	t.type = type;
    }

    static Name qualify(Symbol pkg, Name name) {
	// In the empty package the simple name is the full name; otherwise p.q and C give p.q.C.
	return pkg.name == Names.empty ? name : pkg.fullName().append(Name.fromString("." + name));
    }

    // lookup

    static Symbol lookup(Scope s, Name n, int kind) {
	// Walks the entries with name n until the one whose scope is null, returning the first whose
	// kind shares a bit with kind.
	for (Scope.Entry e = s.lookup(n); e.scope != null; e = e.next())
	    if ((e.sym.kind & kind) != 0)
		return e.sym;
	return null;
    }

    /** a field or member class named n of site or its supertypes */
    protected Symbol findMember(Type site, Name n, int kind) {
	if (site == null)
	    return null;
	// Arrays are looked up as the reader's array class.
	if (site.tag == ARRAY)
	    site = reader.arrayClass.type;
	if (site.tag != CLASS)
	    return null;
	// Searches the class's own members first, then the superclass chain, then each interface
	// depth-first; the first hit wins.
	Symbol s = lookup(((ClassSymbol)site.tsym).members(), n, kind);
	if (s == null)
	    s = findMember(site.supertype(), n, kind);
	for (List<Type> l = site.interfaces(); s == null && l.nonEmpty(); l = l.tail)
	    s = findMember(l.head, n, kind);
	return s;
    }

    /** the nearest symbol of the kind named n in the scopes of env and the members of its classes */
    private Symbol findInScopes(Env env, Name n, int kind) {
	for (Env e = env; e != null; e = e.next) {
	    Symbol s = lookup(e.scope, n, kind);
	    // Inside a class's Env, inherited members are tried after the scope and before outer Envs,
	    // so inner names shadow outer ones.
	    if (s == null && e.owner.kind == TYP)
		s = findMember(e.owner.type, n, kind);
	    if (s != null)
		return s;
	}
	return null;
    }

    protected Symbol findType(Env env, Name n) {
	Symbol s = findInScopes(env, n, TYP);
	if (s != null)
	    return s;
	TopLevel u = env.unit;
	// After the Env chain, a class of the unit's own package, then star imports in scope order,
	// then java.lang.
	s = reader.findClass(qualify(u.packge, n));
	for (Scope.Entry e = u.starImportScope.elems; s == null && e != null; e = e.sibling)
	    s = e.sym.kind == PCK ? reader.findClass(qualify(e.sym, n)) : findMember(e.sym.type, n, TYP);
	return s != null ? s : reader.findClass(Name.fromString("java.lang." + n));
    }

    protected Symbol findVar(Env env, Name n) {
	return findInScopes(env, n, VAR);
    }

    /** the methods named n of site and, unless constructors are asked for, of its supertypes */
    private void methods(Type site, Name n, java.util.ArrayList<Symbol.MethodSymbol> ms) {
	if (site == null || site.tag != CLASS)
	    return;
	// Collects every method named n, duplicates included; the site's own methods come before any
	// inherited one.
	for (Scope.Entry e = ((ClassSymbol)site.tsym).members().lookup(n); e.scope != null; e = e.next())
	    if (e.sym.kind == MTH)
		ms.add((Symbol.MethodSymbol)e.sym);
	// Constructors are taken from the site alone; interfaces also search Object's methods.
	if (n != Names.init) {
	    methods(site.supertype(), n, ms);
	    for (Type i : site.interfaces())
		methods(i, n, ms);
	    if ((site.tsym.flags() & INTERFACE) != 0)
		methods(objectType, n, ms);
	}
    }

    protected boolean hasMethod(Type site, Name n) {
	java.util.ArrayList<Symbol.MethodSymbol> ms = new java.util.ArrayList<Symbol.MethodSymbol>();
	methods(site, n, ms);
	return !ms.isEmpty();
    }

    /** the most specific method named n of site that takes args; null if none */
    protected Symbol.MethodSymbol resolveMethod(Type site, Name n, List<Type> args) {
	java.util.ArrayList<Symbol.MethodSymbol> ms = new java.util.ArrayList<Symbol.MethodSymbol>();
	methods(site.tag == ARRAY ? reader.arrayClass.type : site, n, ms);
	Symbol.MethodSymbol best = null;
	// Replaces best with m only if m's erased parameters are assignable to best's and differ; for
	// args (int), f(long) then f(int) ends at f(int), and of two equal signatures the first, the
	// subclass's, stays.
	for (Symbol.MethodSymbol m : ms)
	    if (applicable(args, ((Type.MethodType)m.type).argtypes)
		&& (best == null || applicable(((Type.MethodType)m.type).argtypes, ((Type.MethodType)best.type).argtypes)
		    && !((Type.MethodType)m.type).argtypes.equals(((Type.MethodType)best.type).argtypes)))
		best = m;
	return best;
    }

    private boolean applicable(List<Type> args, List<Type> params) {
	// A call and a method with different counts never match.
	if (args.length() != params.length())
	    return false;
	for (; args.nonEmpty(); args = args.tail, params = params.tail)
	    if (!assignable(args.head, params.head))
		return false;
	return true;
    }

    /** can a value of type a be passed for a parameter of type p? */
    protected static boolean assignable(Type a, Type p) {
	// A primitive and a reference match only when identical; between primitives the tag must rise
	// up to DOUBLE, never to CHAR, and CHAR never goes to SHORT.
	if (a.isPrimitive() || p.isPrimitive())
	    return a == p || a.isPrimitive() && p.isPrimitive() && a.tag < p.tag && p.tag <= DOUBLE
		&& p.tag != CHAR && !(a.tag == CHAR && p.tag == SHORT);
	// References match when the erased argument type is a subtype of the erased parameter type.
	return a.erasure().subType(p.erasure());
    }
}
