/*
 * Turns a remote class definition into five generated sources: a handle, an instance interface, an
 * instance implementation, a class interface and a class implementation. translate first lets the
 * context's body translator rewrite the members. It then writes each opening line, walks the
 * definitions and sends fields, blocks, methods, constructors and nested classes to the right
 * generators, and finally closes every generator. constructor, member and accessors fill templates
 * from inner scopes of the one scope set up at the start, so values such as name and abstract are
 * visible to all of them. Static members end up as instance members of the class implementation,
 * which the handle reaches through its _classObject.
 */
package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.tree.Tree;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

/**
 * Generates the handle, interfaces and implementations of a remote class. Instance members go
 * to the instance implementation, static ones to the class implementation (as instance members
 * of the one class object); the interfaces declare them, and the handle forwards to them and
 * holds the field accessors that translated code calls.
 */
public class TransRemote implements Flags {
    /**
     * Appended after each forwarding try block in the handle, so a RemoteException from the
     * interface call reaches the caller as an unchecked RuntimeException wrapping it.
     */
    static final String CATCH = " catch (java.rmi.RemoteException _e) { throw new RuntimeException(_e); }";

    final Tools tools;
    final RemoteNames rnames;
    final JPSymtab syms;
    final Log log;

    public TransRemote(Hashtable<String, String> options, Log log, Tools tools) {
	this.tools = tools;
	this.rnames = tools.rnames;
	this.syms = tools.syms;
	this.log = log;
    }

    /** the sources of the remote class cd, its member bodies translated in context c */
    public RemoteClassBundle translate(Tree.ClassDef cd, Context c) {
	RemoteClassBundle b = new RemoteClassBundle();
	// remoteSuper decides whether the generated types extend the superclass's generated types or
	// the root remote types.
	Symbol.ClassSymbol sym = cd.sym, sup = tools.getSuperClass(sym);
	boolean remoteSuper = tools.implementsOrExtendsRemote(sup);
	SourceGenerator.Scope s = new SourceGenerator.Scope();
	s.setConst("header", header(c.toplevel));
	s.set("name", cd.name);
	// Only public, abstract and final carry over to the handle's modifiers.
	s.set("flags", cd.flags & (PUBLIC | ABSTRACT | FINAL));
	s.set("abstract", cd.flags & ABSTRACT);
	s.set("handle", tools.getHandle(sym));
	// base is the superclass's handle when that class is remote, else the root handle.
	Name base = remoteSuper ? tools.getHandle(sup) : RemoteNames.toName(rnames.rootHandle);
	s.set("superhandle", base);
	// Sets one "super" + suffix entry per suffix, naming the superclass's or the root's type with
	// that suffix appended, for the extends clauses of the instance interface and implementation.
	for (Name suffix : new Name[] { rnames.instanceIntfSuffix, rnames.instanceImplSuffix })
	    s.set("super" + suffix, remoteSuper ? base.append(suffix) : RemoteNames.toName(rnames.rootHandle).append(suffix));
	ListBuffer<Tree> interfaces = new ListBuffer<Tree>();
	// The marker type remoteType is dropped by identity; the remaining interfaces are listed on
	// the handle.
	for (Tree i : cd.implementing)
	    if (i.type != syms.remoteType)
		interfaces.append(i);
	s.setExprs("interfaces", interfaces.toList());

	// Body translation runs with sym as the current class; the previous class and the saved state
	// are restored in finally, even if translation throws, so an enclosing translation carries on
	// unchanged.
	int state = c.getState();
	Symbol.ClassSymbol prev = c.setClass(sym);
	try {
	    c.transBody.doVisit(cd.defs, c);
	} finally {
	    c.setClass(prev);
	    c.setState(state);
	}

	// The five opening lines; everything appended between here and the final loop is indented by
	// four.
	b.handle.append(s, "@header@@(flags) @class @name@ extends @superhandle@@ implements (interfaces)@ {");
	b.instanceIntf.append(s, "@header@public interface @name@_instance_intf extends @super_instance_intf@ {");
	b.instanceImpl.append(s, "@header@public @(abstract) @class @name@_instance_impl extends @super_instance_impl@ implements @name@_instance_intf {");
	b.classIntf.append(s, "@header@public interface @name@_class_intf extends " + RemoteNames.toName(rnames.rootClassIntf) + " {");
	b.classImpl.append(s, "@header@public class @name@_class_impl extends " + RemoteNames.toName(rnames.rootClassImpl) + " implements @name@_class_intf {");
	for (SourceGenerator g : new SourceGenerator[] { b.handle, b.instanceIntf, b.instanceImpl, b.classIntf, b.classImpl })
	    g.indent(4);
	// The handle creates its class implementation object once, in a static field; the protected
	// constructor taking an instance implementation only hands it to super.
	b.handle.append(s, "private static final @name@_class_intf _classObject = new @name@_class_impl();\n"
			+ "protected @name@(jp.lang.RemoteObject_instance_impl _noImpl) {\n    super(_noImpl);\n}");
	b.classImpl.append(s, "public @name@_class_impl _ClassType_(Object _ref) {\n    return this;\n}");

	boolean hasConstructor = false;
	for (Tree def : cd.defs) {
	    SourceGenerator.Scope m = s.createInner();
	    switch (def.tag) {
	    case Tree.VARDEF: {
		Tree.VarDef v = (Tree.VarDef)def;
		boolean isStatic = tools.isStatic(v.sym);
		m.set("type", v.vartype);
		m.set("init", v.init);
		// A constant, or a static replicable field, is also copied into the handle as a public
		// static final with its initializer.
		if (tools.isConstant(v.sym) || isStatic && tools.isReplicable(v.sym))
		    b.handle.append(m, "public static final @type@ " + v.name + "@ = (init)@;");
		// STATIC is cleared because the field becomes an instance field of whichever
		// implementation receives it; isStatic was read before this.
		v.flags &= ~STATIC;
		m.set("def", def);
		(isStatic ? b.classImpl : b.instanceImpl).append(m, "@def@");
		accessors(b, s, v.sym);
		break;
	    }
	    case Tree.BLOCK:
		((Tree.Block)def).flags = 0;
		m.set("def", def);
		(tools.isStatic(def) ? b.classImpl : b.instanceImpl).append(m, "@def@");
		break;
	    case Tree.METHODDEF: {
		Tree.MethodDef md = (Tree.MethodDef)def;
		// MethodInfo fills the method's template entries, which member and constructor then use.
		MethodInfo mi = new MethodInfo(syms, md);
		mi.set(m);
		m.setExprs("params", md.params);
		m.setExprs("typarams", md.typarams);
		if (tools.isConstructor(md)) {
		    hasConstructor = true;
		    constructor(b, m, md, remoteSuper);
		} else {
		    boolean isStatic = tools.isStatic(md);
		    // as TransBody does for synchronized (this): without karmi, wait out a remote monitor access
		    if (!isStatic && md.body != null && (md.flags & SYNCHRONIZED) != 0 && !rnames.with_karmi)
			md.body.stats = md.body.stats.prepend(tools.f.at(0).Exec(
			    tools.f.Apply(tools.f.Ident(rnames._testlockMethod), new List<Tree>())));
		    m.set("type", md.restype);
		    m.set("body", md.body);
		    // A static method becomes an instance method of the class implementation, so its
		    // implementation modifiers drop STATIC and NATIVE.
		    if (isStatic)
			m.set("flagsimpl", MethodInfo.methodClassImplModifiers(md.flags) & ~STATIC & ~NATIVE);
		    // A method without a body is written with ";" in place of a body.
		    member(b, m, isStatic, md.body == null ? ";" : " @body@");
		}
		break;
	    }
	    // Nested classes, static or not, go to the instance implementation only.
	    case Tree.CLASSDEF:
		m.set("def", def);
		b.instanceImpl.append(m, "@def@");
	    }
	}
	// Without a declared constructor, a no-argument one is generated whose body passes _this to
	// super; params, args and thrown are set empty so the templates print nothing for them, and md
	// is null so no body is rewritten.
	if (!hasConstructor) {
	    SourceGenerator.Scope m = s.createInner();
	    for (String v : new String[] { "params", "args", "thrown" })
		m.setConst(v, "");
	    m.setConst("body", "{\n    super(_this);\n}");
	    constructor(b, m, null, remoteSuper);
	}
	// Closes all five types after undoing the indent added after the openings.
	for (SourceGenerator g : new SourceGenerator[] { b.handle, b.instanceIntf, b.instanceImpl, b.classIntf, b.classImpl }) {
	    g.unindent(4);
	    g.append(s, "}");
	}
	return b;
    }

    /** package and import lines of a unit */
    static String header(Tree.TopLevel unit) {
	// Rebuilds the package line and each import in source order, one per line; a unit with neither
	// gives an empty string.
	StringBuilder h = new StringBuilder();
	if (unit.pid != null)
	    h.append("package ").append(unit.pid).append(";\n");
	for (Tree d : unit.defs)
	    if (d.tag == Tree.IMPORT)
		h.append(d).append('\n');
	return h.toString();
    }

    /**
     * A constructor: the instance implementation's, whose first statement passes _this on, and
     * the handle's two, the second with the node a "new ... at" names.
     */
    private void constructor(RemoteClassBundle b, SourceGenerator.Scope m, Tree.MethodDef md, boolean remoteSuper) {
	if (md != null) {
	    List<Tree> stats = md.body.stats;
	    // Only a first statement that is an expression statement counts; an empty body or any
	    // other first statement leaves call null.
	    Tree first = stats.nonEmpty() && stats.head.tag == Tree.EXEC ? ((Tree.Exec)stats.head).expr : null;
	    // call is set only for a plain this(...) or super(...) call by identifier; a qualified
	    // outer.super(...) leaves it null.
	    Tree.Apply call = first != null && first.tag == Tree.APPLY && ((Tree.Apply)first).meth.tag == Tree.IDENT
		&& (((Tree.Ident)((Tree.Apply)first).meth).name == Names._this
		    || ((Tree.Ident)((Tree.Apply)first).meth).name == Names._super) ? (Tree.Apply)first : null;
	    Tree _this = tools.f.at(0).Ident(rnames._thisVariable);
	    // No explicit call: super(_this) is inserted, so the superclass implementation receives
	    // the handle.
	    if (call == null)
		md.body.stats = stats.prepend(tools.f.Exec(tools.f.Apply(tools.f.Ident(Names._super), List.make(_this))));
	    else if (((Tree.Ident)call.meth).name == Names._super && !remoteSuper)
		call.args = List.make(_this);
	    else
		call.args = call.args.prepend(_this);
	    m.set("body", md.body);
	}
	// The instance implementation's constructor takes the handle as its first parameter, ahead of
	// the declared ones.
	b.instanceImpl.append(m, "public @name@_instance_impl(jp.lang.RemoteObject _this@, (params)@)@ throws (thrown)@ @body@");
	// Handle constructors are generated only when abstract prints empty; the first passes a null
	// node to the second, which builds the handle without an implementation and then creates the
	// instance implementation with this handle.
	if (m.get("abstract").length() == 0)
	    b.handle.append(m, "public @name@(@params@)@ throws (thrown)@ {\n    this((jp.lang.Node)null@, (args)@);\n}\n"
			    + "public @name@(jp.lang.Node _node@, (params)@)@ throws (thrown)@ {\n"
			    + "    super((jp.lang.RemoteObject_instance_impl)null);\n"
			    + "    _impl = new @name@_instance_impl(this@, (args)@);\n}");
    }

    /** a method: declared by an interface, implemented, and forwarded to by the handle */
    private void member(RemoteClassBundle b, SourceGenerator.Scope m, boolean isStatic, String body) {
	// Static methods are forwarded through the class object and instance methods through _impl,
	// each cast to its interface.
	String target = isStatic ? "((@name@_class_intf)_classObject)" : "((@name@_instance_intf)_impl)";
	(isStatic ? b.classIntf : b.instanceIntf).append(m, "@<(typarams)> @@type@ @fun@(@params@)@ throws (thrownstub)@;");
	(isStatic ? b.classImpl : b.instanceImpl).append(m, "@(flagsimpl) @@<(typarams)> @@type@ @fun@(@params@)@ throws (thrownimpl)@" + body);
	b.handle.append(m, "@flagshandle@ @<(typarams)> @@type@ @fun@(@params@)@ throws (thrown)@ {\n"
			+ "    try {\n        @(returnEarly) @" + target + ".@fun@(@args@);\n    }" + CATCH + "\n}");
    }

    /**
     * The accessors of a field that translated code calls: for each number of indices up to the
     * array's dimensions a getter, and unless the field is final a setter and, for a numeric or
     * String element, an incrementer that returns the expression's value.
     */
    private void accessors(RemoteClassBundle b, SourceGenerator.Scope s, Symbol.VarSymbol v) {
	// For a non-final int[][] a the loop runs for depth 0, 1 and 2: getters return this.a,
	// this.a[p0] and this.a[p0][p1], setters take those indices then the new value, and only depth
	// 2, the int element, can get an incrementer, when needsIncMethod allows it.
	boolean isStatic = tools.isStatic(v);
	int flags = PUBLIC | (isStatic ? STATIC : 0);
	Type type = v.type;
	ListBuffer<Type> indices = new ListBuffer<Type>();
	StringBuilder subscript = new StringBuilder();
	for (int depth = 0; ; depth++) {
	    String field = "this." + v.name + subscript;
	    List<Type> idx = indices.toList();
	    // The bodies name parameters p0, p1, ... in argument order, so the indices come first and
	    // the value follows them.
	    accessor(b, s, isStatic, flags, tools.getMethod(v), idx, type, "return " + field + ";");
	    if (!tools.isFinal(v)) {
		ListBuffer<Type> args = new ListBuffer<Type>().appendList(idx);
		accessor(b, s, isStatic, flags, tools.setMethod(v), args.append(type).toList(), Type.voidType,
			 field + " = p" + depth + ";");
		if (type.tag != Type.ARRAY && (tools.needsIncMethod(type) || type.tsym == syms.stringType.tsym)) {
		    // Element types whose tag is below INT take an int step; for a String the step is a
		    // String and += appends it.
		    Type value = type.tag < Type.INT ? Type.intType : type;
		    args = new ListBuffer<Type>().appendList(idx);
		    // The trailing boolean picks the result: with p3 true this.a[p0][p1] returns its value
		    // before the increment, otherwise the value after.
		    accessor(b, s, isStatic, flags, tools.incMethod(v), args.append(value).append(Type.booleanType).toList(),
			     type, type + " _old = " + field + ";\n" + field + " += p" + depth + ";\nreturn p"
			     + (depth + 1) + " ? _old : " + field + ";");
		}
	    }
	    // Stops at the first non-array element type; otherwise adds one int index and goes one
	    // dimension deeper.
	    if (type.tag != Type.ARRAY)
		return;
	    indices.append(Type.intType);
	    subscript.append("[p").append(depth).append(']');
	    type = type.elemtype();
	}
    }

    private void accessor(RemoteClassBundle b, SourceGenerator.Scope s, boolean isStatic, int flags, Name name,
			  List<Type> args, Type restype, String body) {
	// An empty thrown list and a method type built from the argument types let MethodInfo set the
	// same template entries as for a declared method.
	MethodInfo mi = new MethodInfo(syms, new Type.MethodType(args, restype, new List<Type>()));
	mi.setFlags(flags);
	mi.setName(name);
	SourceGenerator.Scope m = s.createInner();
	mi.set(m);
	m.setConst("typarams", "");
	// Each line of the body is indented by four inside the braces.
	m.setConst("body", "{\n    " + body.replace("\n", "\n    ") + "\n}");
	// Accessors are implemented as public methods whether the field was static or not.
	m.set("flagsimpl", PUBLIC);
	member(b, m, isStatic, " @body@");
    }
}
