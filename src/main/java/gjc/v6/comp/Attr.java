/*
 * Walks the class trees of each unit after all units are entered, attributing field initializers,
 * method parameters and bodies, initializer blocks and nested classes in declaration order.
 * Statements go through attribStat, which makes a new Env for blocks, loops, switches and catch
 * clauses, and enters local classes and variables into the current scope. Expressions go through
 * attribTree, which computes each tree's type, stores it on the tree and returns it. For method
 * calls, type arguments inferred from the argument types are substituted into the result type.
 * Once a final variable's initializer is attributed, constant and convert fold it into constValue,
 * where later finals can read it.
 */
package gjc.v6.comp;

import gjc.v6.code.Symbol;
import gjc.v6.code.Symbol.ClassSymbol;
import gjc.v6.code.Type;
import gjc.v6.jp.JPSymtab;
import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.tree.TreeInfo;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

import java.util.HashMap;

/**
 * Attributes the bodies of entered classes: symbols on names and definitions, types on
 * expressions and type trees, constant values of final variables, constructors of allocations.
 * Type variables are replaced by their bounds in the types of expressions.
 */
public class Attr extends Enter {
    /**
     * Per class, the this symbol at index 0 and the super symbol at index 1, so every this or
     * super in one class binds to the same two symbols.
     */
    private final HashMap<ClassSymbol, Symbol.VarSymbol[]> selfSyms = new HashMap<ClassSymbol, Symbol.VarSymbol[]>();

    public Attr(JPSymtab syms, Log log) {
	super(syms, log);
    }

    /** enters and attributes the units; false after an error */
    public boolean attribute(List<TopLevel> units) {
	// Errors are counted from this point, so errors logged before the call don't make the result
	// false.
	int errors = log.nerrors;
	enter(units);
	for (TopLevel u : units) {
	    // Messages name this unit's source while its classes are attributed; the previous source
	    // is put back afterwards.
	    Name prev = log.useSource(u.sourcefile);
	    // Definitions in the unit other than classes are skipped here.
	    for (Tree def : u.defs)
		if (def.tag == Tree.CLASSDEF)
		    attribClass((ClassDef)def);
	    log.useSource(prev);
	}
	return log.nerrors == errors;
    }

    private void attribClass(ClassDef def) {
	ClassSymbol c = def.sym;
	// Completing first fills members and supertypes, which the lookups in the bodies below depend
	// on.
	c.complete();
	Env env = classEnvs.get(c);
	for (Tree d : def.defs) {
	    switch (d.tag) {
	    case Tree.VARDEF: {
		VarDef v = (VarDef)d;
		// Each field initializer gets a new Env whose owner is a fresh method symbol from block,
		// static only when the field is.
		if (v.init != null)
		    attribInit(v, new Env(env, block(c, v.flags)));
		break;
	    }
	    case Tree.METHODDEF: {
		MethodDef md = (MethodDef)d;
		// Parameters go through attribStat before the body, so their symbols are entered into the
		// method's scope before the body's names are attributed.
		Env menv = methodEnvs.get(md.sym);
		for (Tree p : md.params)
		    attribStat(p, menv);
		if (md.body != null)
		    attribStat(md.body, menv);
		break;
	    }
	    case Tree.BLOCK:
		// An initializer block gets a fresh owner the same way as a field initializer; its STATIC
		// bit follows the block's flags.
		attribStat(d, new Env(env, block(c, ((Block)d).flags)));
		break;
	    case Tree.CLASSDEF:
		// Member classes are attributed recursively, each with its own stored environment.
		attribClass((ClassDef)d);
	    }
	}
    }

    /** the method symbol that owns the locals of an initializer */
    private Symbol.MethodSymbol block(ClassSymbol c, int flags) {
	// Only the STATIC bit of flags is kept; every call makes a new symbol with an empty name, no
	// parameters, a void result and c as owner.
	return new Symbol.MethodSymbol(flags & STATIC, Names.empty, new Type.MethodType(new List<Type>(), Type.voidType, new List<Type>()), c);
    }

    private void attribInit(VarDef v, Env env) {
	// The declared generic type is passed as pt, so an initializer such as {1, 2} gets the
	// declared array type.
	attribExpr(v.init, env, v.sym.gtype());
	// Only final variables get a constant; constant returns null when the initializer does not
	// fold, so a non-constant final keeps null.
	if ((v.sym.flags() & FINAL) != 0)
	    v.sym.constValue = constant(v.init);
    }

    private void attribStats(List<Tree> stats, Env env) {
	for (Tree s : stats)
	    attribStat(s, env);
    }

    private void attribStat(Tree t, Env env) {
	switch (t.tag) {
	case Tree.CLASSDEF: {
	    // A local class is entered into env.scope before attribClass runs, so its symbol is
	    // already in scope while its body is attributed.
	    ClassSymbol c = enterClass((ClassDef)t, env.owner, env);
	    env.scope.enter(c);
	    attribClass((ClassDef)t);
	    break;
	}
	case Tree.VARDEF: {
	    VarDef v = (VarDef)t;
	    // The symbol holds the erased type and gtype holds the full generic type; expressions read
	    // gtype and strip it.
	    Type g = attribType(v.vartype, env);
	    v.sym = new Symbol.VarSymbol(v.flags, v.name, g.erasure(), env.owner);
	    v.sym.gtype = g;
	    // The variable is entered before its initializer is attributed, so it is already in scope
	    // inside its own initializer.
	    env.scope.enter(v.sym);
	    if (v.init != null)
		attribInit(v, env);
	    break;
	}
	case Tree.BLOCK:
	    attribStats(((Block)t).stats, new Env(env, env.owner));
	    break;
	case Tree.DOLOOP:
	    attribStat(((DoLoop)t).body, env);
	    attribExpr(((DoLoop)t).cond, env, null);
	    break;
	case Tree.WHILELOOP:
	    attribExpr(((WhileLoop)t).cond, env, null);
	    attribStat(((WhileLoop)t).body, env);
	    break;
	case Tree.FORLOOP: {
	    ForLoop f = (ForLoop)t;
	    // The init part, condition, step and body share fenv, so variables declared in the init
	    // part are found in the rest of the loop.
	    Env fenv = new Env(env, env.owner);
	    attribStats(f.init, fenv);
	    if (f.cond != null)
		attribExpr(f.cond, fenv, null);
	    attribStats(f.step, fenv);
	    attribStat(f.body, fenv);
	    break;
	}
	case Tree.LABELLED:
	    attribStat(((Labelled)t).body, env);
	    break;
	case Tree.SWITCH: {
	    attribExpr(((Switch)t).selector, env, null);
	    // All cases share one Env, so a declaration in one case is seen by later cases; the
	    // selector is attributed outside that Env.
	    Env senv = new Env(env, env.owner);
	    for (Tree c : ((Switch)t).cases) {
		if (((Case)c).pat != null)
		    attribExpr(((Case)c).pat, senv, null);
		attribStats(((Case)c).stats, senv);
	    }
	    break;
	}
	case Tree.SYNCHRONIZED:
	    attribExpr(((Synchronized)t).lock, env, null);
	    attribStat(((Synchronized)t).body, env);
	    break;
	case Tree.TRY: {
	    Try y = (Try)t;
	    attribStat(y.body, env);
	    for (Tree c : y.catchers) {
		// Each catch clause gets its own Env, so the parameter that attribStat enters is seen only
		// by that clause's body.
		Env cenv = new Env(env, env.owner);
		attribStat(((Catch)c).param, cenv);
		attribStat(((Catch)c).body, cenv);
	    }
	    if (y.finalizer != null)
		attribStat(y.finalizer, env);
	    break;
	}
	case Tree.CONDITIONAL: {
	    Conditional c = (Conditional)t;
	    attribExpr(c.cond, env, null);
	    attribStat(c.thenpart, env);
	    if (c.elsepart != null)
		attribStat(c.elsepart, env);
	    break;
	}
	case Tree.EXEC:
	    attribExpr(((Exec)t).expr, env, null);
	    break;
	case Tree.RETURN:
	    if (((Return)t).expr != null)
		attribExpr(((Return)t).expr, env, null);
	    break;
	case Tree.THROW:
	    attribExpr(((Throw)t).expr, env, null);
	    break;
	case Tree.ASSERT:
	    attribExpr(((Assert)t).cond, env, null);
	    if (((Assert)t).msg != null)
		attribExpr(((Assert)t).msg, env, null);
	    break;
	case Tree.BREAK:
	// Break and continue have nothing to attribute; labels are not looked up.
	case Tree.CONTINUE:
	    break;
	default:
	    attribExpr(t, env, null);
	}
    }

    /**
     * Returns the argument types in order; calls, constructors and array dimensions use it.
     */
    private List<Type> attribArgs(List<Tree> args, Env env) {
	ListBuffer<Type> ts = new ListBuffer<Type>();
	for (Tree a : args)
	    ts.append(attribExpr(a, env, null));
	return ts.toList();
    }

    /** attributes an expression; pt is the type an array initializer makes */
    private Type attribExpr(Tree t, Env env, Type pt) {
	// VAR is the only allowed kind here, so a bare name that matches no variable is reported
	// rather than tried as a type.
	return attribTree(t, env, VAR, pt);
    }

    /**
     * kind is a mask of the kinds a name may denote; pt is read only by a NEWARRAY without element
     * type, and CONDEXPR passes it on to its branches.
     */
    private Type attribTree(Tree t, Env env, int kind, Type pt) {
	Type r;
	switch (t.tag) {
	case Tree.LITERAL:
	    // A literal with tag CLASS is typed as the string type; every other tag maps through
	    // primitive.
	    r = ((Literal)t).typetag == CLASS ? syms.stringType : primitive(((Literal)t).typetag);
	    break;
	case Tree.IDENT:
	    r = attribIdent((Ident)t, env, kind);
	    break;
	case Tree.SELECT:
	    r = attribSelect((Select)t, env, kind);
	    break;
	case Tree.APPLY:
	    r = attribApply((Apply)t, env);
	    break;
	case Tree.NEWCLASS:
	    r = attribNewClass((NewClass)t, env);
	    break;
	case Tree.NEWARRAY: {
	    NewArray n = (NewArray)t;
	    // Each dims entry wraps one array level around the stripped element type, so two dims on
	    // int give int[][]; Math.max adds one level even when dims is empty.
	    if (n.elemtype != null) {
		r = attribType(n.elemtype, env).strip();
		for (int i = Math.max(1, n.dims.length()); i > 0; i--)
		    r = new Type.ArrayType(r, reader.arrayClass);
		attribArgs(n.dims, env);
	    } else
		r = pt != null && pt.tag == ARRAY ? pt.strip() : Type.allType;
	    // Each element gets the element type as its pt, so nested initializers such as {{1}, {2}}
	    // under int[][] each get int[].
	    if (n.elems != null)
		for (Tree e : n.elems)
		    attribExpr(e, env, r.elemtype());
	    break;
	}
	case Tree.ASSIGN:
	    // The left side's type becomes the right side's pt, so a = {1, 2} with a of type int[]
	    // types the initializer.
	    r = attribTree(((Assign)t).lhs, env, VAR, null);
	    attribExpr(((Assign)t).rhs, env, r);
	    break;
	case Tree.TYPECAST:
	    // The result is the stripped target type; the operand's type is attributed but not
	    // compared with it.
	    r = attribType(((TypeCast)t).clazz, env).strip();
	    attribExpr(((TypeCast)t).expr, env, null);
	    break;
	case Tree.TYPETEST:
	    attribExpr(((TypeTest)t).expr, env, null);
	    attribType(((TypeTest)t).clazz, env);
	    r = Type.booleanType;
	    break;
	case Tree.INDEXED: {
	    Type a = attribExpr(((Indexed)t).indexed, env, null);
	    attribExpr(((Indexed)t).index, env, null);
	    // Indexing a value that is not an array gives the null type.
	    r = a.tag == ARRAY ? a.elemtype() : Type.allType;
	    break;
	}
	case Tree.CONDEXPR: {
	    Conditional c = (Conditional)t;
	    attribExpr(c.cond, env, null);
	    Type a = attribExpr(c.thenpart, env, pt), b = attribExpr(c.elsepart, env, pt);
	    // Equal types, or a null-typed branch, give the other branch's type. Two numeric
	    // primitives promote, so char and byte give int, and int and long give long. Boolean is
	    // excluded by the DOUBLE test. Otherwise the result is a when b is assignable to it, and b
	    // in all other cases.
	    r = a == b || b.tag == BOT ? a : a.tag == BOT ? b
		: a.isPrimitive() && b.isPrimitive() && a.tag <= DOUBLE && b.tag <= DOUBLE ? promote(a, b)
		: assignable(b, a) ? a : b;
	    break;
	}
	case Tree.TYPEIDENT:
	case Tree.TYPEARRAY:
	case Tree.TYPEAPPLY:
	    r = attribType(t, env).strip();
	    break;
	default:
	    // Relies on the unary tags lying from POS to POSTDEC and the binary ones from OR to MOD;
	    // any other tag that reaches here is taken as an Assignop.
	    if (t.tag >= Tree.POS && t.tag <= Tree.POSTDEC) {
		Type a = attribExpr(((Operation)t).args.head, env, null);
		// NOT gives boolean. Tags below NOT, and COMPL, get promoted to at least int, so -b for a
		// byte b is int. The other unary tags keep the operand's type.
		r = t.tag == Tree.NOT ? Type.booleanType : t.tag < Tree.NOT || t.tag == Tree.COMPL ? promote(a, Type.intType) : a;
	    } else if (t.tag >= Tree.OR && t.tag <= Tree.MOD) {
		Type a = attribExpr(((Operation)t).args.head, env, null);
		Type b = attribExpr(((Operation)t).args.tail.head, env, null);
		// OR, AND and the EQ to GE range give boolean. PLUS with either side exactly
		// syms.stringType gives String. Shifts promote only the left operand, so long << int stays
		// long and byte << long is int. A boolean left operand keeps boolean; the rest use binary
		// promotion.
		if (t.tag <= Tree.AND || t.tag >= Tree.EQ && t.tag <= Tree.GE)
		    r = Type.booleanType;
		else if (t.tag == Tree.PLUS && (a == syms.stringType || b == syms.stringType))
		    r = syms.stringType;
		else if (t.tag >= Tree.SL && t.tag <= Tree.USR)
		    r = promote(a, Type.intType);
		else
		    r = a == Type.booleanType ? a : promote(a, b);
	    } else {
		// A compound assignment takes the left side's type, so b += 1 for a byte b stays byte.
		r = attribTree(((Assignop)t).lhs, env, VAR, null);
		attribExpr(((Assignop)t).rhs, env, null);
	    }
	}
	// The stored type is what constant later reads for casts, conditionals and operators.
	t.type = r;
	return r;
    }

    /** the binary numeric promotion of a and b */
    private static Type promote(Type a, Type b) {
	// Tags follow widening order, so the larger tag wins, and the result is at least INT: byte
	// with char gives int, int with double gives double. Any tag past DOUBLE gives the null type.
	int tag = Math.max(Math.max(a.tag, b.tag), INT);
	return tag > DOUBLE ? Type.allType : primitive(tag);
    }

    private Symbol.VarSymbol[] selfSyms(ClassSymbol c) {
	Symbol.VarSymbol[] s = selfSyms.get(c);
	// Made once per class on first use; the super symbol takes c's supertype at that moment.
	if (s == null) {
	    s = new Symbol.VarSymbol[] { new Symbol.VarSymbol(FINAL, Names._this, c.type, c),
					 new Symbol.VarSymbol(FINAL, Names._super, c.type.supertype(), c) };
	    selfSyms.put(c, s);
	}
	return s;
    }

    private Type attribIdent(Ident t, Env env, int kind) {
	Name n = t.name;
	Symbol sym;
	// The names true, false and null bind to the fixed constant symbols in syms.
	if (n == Names._true || n == Names._false || n == Names._null)
	    sym = n == Names._true ? syms.trueConst : n == Names._false ? syms.falseConst : syms.nullConst;
	else if (n == Names._this || n == Names._super)
	    sym = selfSyms(env.enclClass())[n == Names._this ? 0 : 1];
	else {
	    sym = findVar(env, n);
	    // When no variable matches and TYP is allowed, the name is resolved as a type or package,
	    // and that symbol's stripped type is returned.
	    if (sym == null && (kind & TYP) != 0)
		return resolve(t, env, kind & (TYP | PCK)).type.strip();
	    if (sym == null) {
		// An unknown name gets no symbol and the null type; attribSelect and attribApply test for
		// that type and add no further message.
		error(t.pos, "cannot find symbol: variable " + n);
		bind(t, null, Type.allType);
		return Type.allType;
	    }
	}
	Type type = sym.gtype().strip();
	bind(t, sym, type);
	return type;
    }

    private Type attribSelect(Select t, Env env, int kind) {
	// The qualifier may be a variable, a type or a package, so a chain such as a.b.c is attributed
	// from the left.
	Type site = attribTree(t.selected, env, VAR | TYP | PCK, null);
	Symbol s = TreeInfo.symbol(t.selected);
	Symbol sym;
	Type type = null;
	// X.class gets a fresh public static final symbol of syms.classType, owned by the qualifier's
	// type symbol.
	if (t.name == Names._class) {
	    sym = new Symbol.VarSymbol(PUBLIC | STATIC | FINAL, Names._class, syms.classType, site.tsym);
	} else if (t.name == Names._this || t.name == Names._super) {
	    // A qualified this or super, such as Outer.this, uses the cached pair of the qualifying
	    // class.
	    sym = selfSyms((ClassSymbol)site.tsym)[t.name == Names._this ? 0 : 1];
	} else if (s != null && s.kind == PCK) {
	    // When kind allows variables, TYP is added to it, because a name qualified by a package is
	    // looked up only as a type or package.
	    resolve(t, env, (kind & VAR) != 0 ? kind | TYP : kind);
	    return t.type;
	} else {
	    // Fields are searched first, and their type is seen through the site's type arguments. A
	    // member type is searched only when TYP is allowed or the qualifier is itself a type.
	    sym = findMember(site, t.name, VAR);
	    if (sym != null)
		type = memberType(site, sym);
	    else if ((kind & TYP) != 0 || s != null && s.kind == TYP)
		sym = findMember(site, t.name, TYP);
	}
	if (sym == null) {
	    // A qualifier that already failed has the null type and gets no second message.
	    if (site.tag != BOT)
		error(t.pos, "cannot find symbol: variable " + t.name + " in " + site);
	    bind(t, null, Type.allType);
	    return Type.allType;
	}
	type = (type != null ? type : sym.type).strip();
	bind(t, sym, type);
	return type;
    }

    /** the type of member sym seen in site, type arguments filled in */
    private Type memberType(Type site, Symbol sym) {
	// For a field T val declared in Box<T> and a site Box<String>, asSuper finds Box<String> and T
	// becomes String. For a raw site or a non-class owner, the generic type is returned
	// unsubstituted.
	Type g = sym.gtype();
	if (site.tag == CLASS && sym.owner.kind == TYP) {
	    Type sup = ((Type.ClassType)site).asSuper(sym.owner);
	    if (sup != null && ((Type.ClassType)sup).typarams_field.nonEmpty())
		g = g.subst(((ClassSymbol)sym.owner).typarams, ((Type.ClassType)sup).typarams_field);
	}
	return g;
    }

    private Type attribApply(Apply t, Env env) {
	int errors = log.nerrors; // an argument's error is not reported again as the call's
	// Arguments are attributed first because resolveMethod selects by their types.
	List<Type> args = attribArgs(t.args, env);
	Type site = null;
	Name name;
	if (t.meth.tag == Tree.IDENT) {
	    name = ((Ident)t.meth).name;
	    // this(...) and super(...) look up constructors, named Names.init, in the enclosing class
	    // or its superclass.
	    if (name == Names._this || name == Names._super) {
		site = env.enclClass().type;
		if (name == Names._super)
		    site = site.supertype();
		name = Names.init;
	    } else
		for (Env e = env; site == null && e != null; e = e.next)
		    if (e.owner.kind == TYP && hasMethod(e.owner.type, name))
			site = e.owner.type;
	} else {
	    name = ((Select)t.meth).name;
	    site = attribTree(((Select)t.meth).selected, env, VAR | TYP, null);
	}
	// A missing or null-typed site gives no method.
	Symbol.MethodSymbol m = site == null || site.tag == BOT ? null : resolveMethod(site, name, args);
	if (m == null) {
	    // There is no message after a failed qualifier or an argument error. For this(...) or
	    // super(...), the message shows the keyword.
	    if ((site == null || site.tag != BOT) && log.nerrors == errors)
		error(t.pos, "cannot find symbol: method " + (name == Names.init ? ((Ident)t.meth).name : name)
		      + "(" + args + ")" + (site != null ? " in " + site : ""));
	    bind(t.meth, null, Type.allType);
	    return Type.allType;
	}
	// The method tree is bound to the declared erased method type; the result below uses the
	// generic type seen from site.
	bind(t.meth, m, m.type);
	Type.MethodType mt = (Type.MethodType)memberType(site, m);
	ListBuffer<Type> from = new ListBuffer<Type>(), to = new ListBuffer<Type>();
	// Formals and actual types are paired in order, and extra items on the longer list are
	// ignored. For <T> T first(List<T> l) called with a List<String>, T binds to String and the
	// call gets String. Variables left unbound are stripped to their bounds.
	for (List<Type> f = mt.argtypes, a = args; f.nonEmpty() && a.nonEmpty(); f = f.tail, a = a.tail)
	    infer(f.head, a.head, from, to);
	return mt.restype.subst(from.toList(), to.toList()).strip();
    }

    /** binds the type variables of formal f to the parts of argument type a */
    private void infer(Type f, Type a, ListBuffer<Type> from, ListBuffer<Type> to) {
	// A formal type variable binds only to a reference argument; primitives and null leave it to
	// its bound. If a variable binds twice, TypeVar.subst uses the first binding.
	if (f.tag == TYPEVAR && !a.isPrimitive() && a.tag != BOT) {
	    from.append(f);
	    to.append(a);
	} else if (f.tag == ARRAY && a.tag == ARRAY)
	    infer(f.elemtype(), a.elemtype(), from, to);
	else if (f.tag == CLASS && a.tag == CLASS && ((Type.ClassType)f).typarams_field.nonEmpty()) {
	    // The argument is first viewed as the formal's class, such as ArrayList<String> seen as
	    // List<String> against List<T>. The type arguments are then matched pairwise.
	    Type sup = ((Type.ClassType)a).asSuper(f.tsym);
	    if (sup != null)
		for (List<Type> l = ((Type.ClassType)f).typarams_field, m = ((Type.ClassType)sup).typarams_field;
		     l.nonEmpty() && m.nonEmpty(); l = l.tail, m = m.tail)
		    infer(l.head, m.head, from, to);
	}
    }

    private Type attribNewClass(NewClass t, Env env) {
	Type type;
	// In outer.new Inner(), Inner is looked up as a member type of the outer expression's type;
	// clazz must be an Ident here.
	if (t.encl != null) {
	    Type outer = attribExpr(t.encl, env, null);
	    Symbol c = findMember(outer, ((Ident)t.clazz).name, TYP);
	    if (c == null) {
		error(t.clazz.pos, "cannot find symbol: class " + ((Ident)t.clazz).name + " in " + outer);
		// Returns the null type without attributing the arguments or any class body.
		return Type.allType;
	    }
	    bind(t.clazz, c, c.type);
	    type = c.type;
	} else
	    type = attribType(t.clazz, env).strip();
	// Counted for the same reason as in attribApply: an argument's error is not reported again for
	// the constructor.
	int errors = log.nerrors;
	List<Type> args = attribArgs(t.args, env);
	Type site = (type.tsym.flags() & INTERFACE) != 0 ? objectType : type;
	t.constructor = resolveMethod(site, Names.init, args);
	if (t.constructor == null && log.nerrors == errors)
	    error(t.pos, "cannot find symbol: constructor " + site.tsym.name + "(" + args + ")");
	// An anonymous body is entered as a class owned by env.owner, and anonymousSupers records the
	// named type before attribution. The expression then takes the anonymous class's type.
	if (t.def != null) {
	    ClassSymbol c = enterClass(t.def, env.owner, env);
	    anonymousSupers.put(c, type);
	    attribClass(t.def);
	    type = c.type;
	}
	// The at expression is attributed, but it does not change the result.
	if (t.at != null)
	    attribExpr(t.at, env, null);
	return type;
    }

    // constants

    /** the value of a constant expression, or null */
    private Object constant(Tree t) {
	// Only literals, constant-holding finals, casts, conditionals and operators fold; anything
	// else returns null.
	switch (t.tag) {
	case Tree.LITERAL:
	    return ((Literal)t).value;
	case Tree.IDENT:
	case Tree.SELECT: {
	    Symbol s = TreeInfo.symbol(t);
	    // A final gives the constValue stored when its own initializer was attributed, so a later
	    // final can use an earlier one.
	    return s instanceof Symbol.VarSymbol && (s.flags() & FINAL) != 0 ? ((Symbol.VarSymbol)s).constValue : null;
	}
	case Tree.TYPECAST: {
	    Object v = constant(((TypeCast)t).expr);
	    // Casts to String keep the value, and casts to primitives convert, so (byte)300 gives 44.
	    // Other reference casts do not fold.
	    return v == null || t.type == syms.stringType ? v : t.type.isPrimitive() ? convert(v, t.type.tag) : null;
	}
	case Tree.CONDEXPR: {
	    Object c = constant(((Conditional)t).cond);
	    Object a = constant(((Conditional)t).thenpart), b = constant(((Conditional)t).elsepart);
	    // Folds only when the condition and both branches are constant; the chosen branch is
	    // converted to the expression's type.
	    return c == null || a == null || b == null ? null : convert((Boolean)c ? a : b, t.type.tag);
	}
	}
	// Tags outside POS to MOD, and those from PREINC to POSTDEC, do not fold.
	if (t.tag < Tree.POS || t.tag > Tree.MOD || t.tag >= Tree.PREINC && t.tag <= Tree.POSTDEC)
	    return null;
	List<Tree> args = ((Operation)t).args;
	// A unary operator reuses its operand as b, so the shared code below needs no separate path.
	Object a = constant(args.head), b = args.tail.nonEmpty() ? constant(args.tail.head) : a;
	if (a == null || b == null)
	    return null;
	int tag = t.tag;
	// A String result means concatenation, so "a" + 1 gives "a1".
	if (t.type == syms.stringType)
	    return String.valueOf(a) + b;
	// With boolean operands, the bitwise operators fold like the logical ones, and BITXOR works
	// like NE; other tags do not fold.
	if (a instanceof Boolean) {
	    boolean x = (Boolean)a, y = (Boolean)b;
	    switch (tag) {
	    case Tree.NOT: return !x;
	    case Tree.OR: case Tree.BITOR: return x || y;
	    case Tree.AND: case Tree.BITAND: return x && y;
	    case Tree.BITXOR: case Tree.NE: return x != y;
	    case Tree.EQ: return x == y;
	    }
	    return null;
	}
	// Shifts and unary operators take the result type. Binary operators promote both operand
	// types, so a comparison is computed in its operands' type, not in boolean.
	Type operands = tag >= Tree.SL && tag <= Tree.USR || args.tail.isEmpty() ? t.type
	    : promote(args.head.type, args.tail.head.type);
	// Floating operands compute in double and convert back, so 1.5f * 2 gives 3.0f; comparisons
	// return a Boolean.
	if (operands.tag == FLOAT || operands.tag == DOUBLE) {
	    double x = ((Number)convert(a, DOUBLE)).doubleValue(), y = ((Number)convert(b, DOUBLE)).doubleValue();
	    switch (tag) {
	    case Tree.POS: return convert(x, t.type.tag);
	    case Tree.NEG: return convert(-x, t.type.tag);
	    case Tree.EQ: return x == y;
	    case Tree.NE: return x != y;
	    case Tree.LT: return x < y;
	    case Tree.GT: return x > y;
	    case Tree.LE: return x <= y;
	    case Tree.GE: return x >= y;
	    case Tree.PLUS: return convert(x + y, operands.tag);
	    case Tree.MINUS: return convert(x - y, operands.tag);
	    case Tree.MUL: return convert(x * y, operands.tag);
	    case Tree.DIV: return convert(x / y, operands.tag);
	    case Tree.MOD: return convert(x % y, operands.tag);
	    }
	    return null;
	}
	// Integral and char operands widen to long, and the result converts to the result type, so int
	// overflow wraps: Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
	long x = ((Number)convert(a, LONG)).longValue(), y = ((Number)convert(b, LONG)).longValue();
	// The shift distance is masked by the operand width, so a distance of 33 shifts an int by 1
	// and a long by 33.
	int shift = (int)y & (operands.tag == LONG ? 63 : 31);
	// Integral division or remainder by zero does not fold.
	if ((tag == Tree.DIV || tag == Tree.MOD) && y == 0)
	    return null;
	long r;
	switch (tag) {
	case Tree.POS: r = x; break;
	case Tree.NEG: r = -x; break;
	case Tree.COMPL: r = ~x; break;
	case Tree.EQ: return x == y;
	case Tree.NE: return x != y;
	case Tree.LT: return x < y;
	case Tree.GT: return x > y;
	case Tree.LE: return x <= y;
	case Tree.GE: return x >= y;
	case Tree.BITOR: r = x | y; break;
	case Tree.BITXOR: r = x ^ y; break;
	case Tree.BITAND: r = x & y; break;
	case Tree.SL: r = x << shift; break;
	case Tree.SR: r = x >> shift; break;
	// An int unsigned shift works on the 32-bit value, so -1 >>> 28 gives 15 rather than the
	// 64-bit result.
	case Tree.USR: r = operands.tag == LONG ? x >>> shift : (int)x >>> shift; break;
	case Tree.PLUS: r = x + y; break;
	case Tree.MINUS: r = x - y; break;
	case Tree.MUL: r = x * y; break;
	case Tree.DIV: r = x / y; break;
	case Tree.MOD: r = x % y; break;
	default: return null;
	}
	return convert(r, t.type.tag);
    }

    /** a constant converted to the primitive type tag */
    private static Object convert(Object v, int tag) {
	// Booleans and strings pass through unchanged.
	if (v instanceof Boolean || v instanceof String)
	    return v;
	// A char is turned into its code first, so it can be narrowed like any other number.
	Number n = v instanceof Character ? (Number)(int)(Character)v : (Number)v;
	boolean real = n instanceof Double || n instanceof Float;
	switch (tag) {
	// Reals truncate to long and are then narrowed, so 300.7 to byte gives 300 and then 44.
	case BYTE: return (byte)(real ? (long)n.doubleValue() : n.longValue());
	case SHORT: return (short)(real ? (long)n.doubleValue() : n.longValue());
	case CHAR: return (char)(real ? (long)n.doubleValue() : n.longValue());
	// Reals convert directly to int, so out-of-range values saturate: 1e10 gives
	// Integer.MAX_VALUE.
	case INT: return real ? (int)n.doubleValue() : (int)n.longValue();
	case LONG: return real ? (long)n.doubleValue() : n.longValue();
	case FLOAT: return n.floatValue();
	case DOUBLE: return n.doubleValue();
	// Any other tag returns v unchanged.
	default: return v;
	}
    }
}
