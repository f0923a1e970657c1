/*
 * Builds syntax tree nodes for the Factory interface, giving each new node the position held in
 * pos. Callers set the position with at, which returns this so calls chain, and then call a
 * factory method; each method constructs the node and passes it through mk, which stamps pos.
 * Extra overloads build Ident, Select and VarDef nodes from symbols, copying the symbol and its
 * type onto the node. Type turns a Type into a tree of TypeIdent, TypeArray, Ident and Select
 * nodes. pos is shared state: every node made until the next call to at gets the same position.
 */
package gjc.v6.tree;

import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.code.TypeTags;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;
import gjc.v6.util.Name;

/**
 * Makes trees at the current position (set with at).
 */
public class TreeMaker implements Tree.Factory, TypeTags {
    /**
     * Defaults to 0, the position used for generated trees, until at is called.
     */
    public int pos = 0;

    /**
     * Sets the position for all following nodes and returns this, so a call such as
     * make.at(p).Ident(n) builds the node at p.
     */
    public TreeMaker at(int pos) {
	this.pos = pos;
	return this;
    }

    /**
     * Writes only pos. The tag is already set by the node's constructor, and type is left for the
     * caller.
     */
    private <T extends Tree> T mk(T t) {
	t.pos = pos;
	return t;
    }


    public TopLevel TopLevel(Tree pid, List<Tree> defs) {
	return mk(new TopLevel(pid, defs));
    }

    public Tree Import(Tree qualid) {
	return mk(new Import(qualid));
    }

    public ClassDef ClassDef(int flags, Name name, List<Tree> typarams, Tree extending, List<Tree> implementing, List<Tree> defs) {
	return mk(new ClassDef(flags, name, typarams, extending, implementing, defs));
    }

    public MethodDef MethodDef(int flags, Name name, Tree restype, List<Tree> typarams, List<Tree> params, List<Tree> thrown, Block body) {
	return mk(new MethodDef(flags, name, restype, typarams, params, thrown, body));
    }

    public VarDef VarDef(int flags, Name name, Tree vartype, Tree init) {
	return mk(new VarDef(flags, name, vartype, init));
    }

    public Block Block(int flags, List<Tree> stats) {
	return mk(new Block(flags, stats));
    }

    public Tree DoLoop(Tree body, Tree cond) {
	return mk(new DoLoop(body, cond));
    }

    public Tree WhileLoop(Tree cond, Tree body) {
	return mk(new WhileLoop(cond, body));
    }

    public Tree ForLoop(List<Tree> init, Tree cond, List<Tree> step, Tree body) {
	return mk(new ForLoop(init, cond, step, body));
    }

    public Tree Labelled(Name label, Tree body) {
	return mk(new Labelled(label, body));
    }

    public Tree Switch(Tree selector, List<Tree> cases) {
	return mk(new Switch(selector, cases));
    }

    public Tree Case(Tree pat, List<Tree> stats) {
	return mk(new Case(pat, stats));
    }

    public Tree Synchronized(Tree lock, Tree body) {
	return mk(new Synchronized(lock, body));
    }

    /**
     * The cast lets callers pass a list typed with a Tree subclass. It is unchecked and reuses the
     * same list cells rather than copying them.
     */
    @SuppressWarnings("unchecked")

    public Tree Try(Tree body, List<? extends Tree> catchers, Tree finalizer) {
	return mk(new Try(body, (List<Tree>)catchers, finalizer));
    }

    public Tree Catch(VarDef param, Tree body) {
	return mk(new Catch(param, body));
    }

    public Tree Conditional(int tag, Tree cond, Tree thenpart, Tree elsepart) {
	return mk(new Conditional(tag, cond, thenpart, elsepart));
    }

    public Tree Exec(Tree expr) {
	return mk(new Exec(expr));
    }

    public Tree Break(Name label) {
	return mk(new Break(label));
    }

    public Tree Continue(Name label) {
	return mk(new Continue(label));
    }

    public Tree Return(Tree expr) {
	return mk(new Return(expr));
    }

    public Tree Throw(Tree expr) {
	return mk(new Throw(expr));
    }

    /** a call; typed with the result of meth's method type, where meth has one */
    public Tree Apply(Tree meth, List<Tree> args) {
	// The call is typed with meth's result type only when meth already has a type whose tag is
	// METHOD. If meth has no type yet, the call's type stays null.
	Apply t = mk(new Apply(meth, args));
	if (meth.type != null && meth.type.tag == METHOD)
	    t.type = ((Type.MethodType)meth.type).restype;
	return t;
    }

    public NewClass NewClass(Tree encl, Tree clazz, List<Tree> args, ClassDef def) {
	return mk(new NewClass(encl, clazz, args, def));
    }

    public Tree NewArray(Tree elemtype, List<Tree> dims, List<Tree> elems) {
	return mk(new NewArray(elemtype, dims, elems));
    }

    public Tree Assign(Tree lhs, Tree rhs) {
	return mk(new Assign(lhs, rhs));
    }

    public Tree TypeCast(Tree clazz, Tree expr) {
	return mk(new TypeCast(clazz, expr));
    }

    public Tree TypeTest(Tree expr, Tree clazz) {
	return mk(new TypeTest(expr, clazz));
    }

    public Tree Indexed(Tree indexed, Tree index) {
	return mk(new Indexed(indexed, index));
    }

    public Select Select(Tree selected, Name name) {
	return mk(new Select(selected, name));
    }

    public Ident Ident(Name name) {
	return mk(new Ident(name));
    }

    public Literal Literal(int typetag, Object value) {
	return mk(new Literal(typetag, value));
    }

    public Tree TypeIdent(int typetag) {
	return mk(new TypeIdent(typetag));
    }

    public Tree TypeArray(Tree elemtype) {
	return mk(new TypeArray(elemtype));
    }

    public Tree TypeApply(Tree clazz, List<Tree> arguments) {
	return mk(new TypeApply(clazz, arguments));
    }

    public Tree TypeParameter(Name name, Tree extBound, Tree implBound) {
	return mk(new TypeParameter(name, extBound, implBound));
    }

    public Tree Erroneous() {
	return mk(new Erroneous());
    }

    public Operation Operation(int tag, List<Tree> args) {
	return mk(new Operation(tag, args));
    }

    public Assignop Assignop(int tag, Tree lhs, Tree rhs) {
	return mk(new Assignop(tag, lhs, rhs));
    }

    public Tree Assert(Tree cond, Tree msg) {
	return mk(new Assert(cond, msg));
    }

    /** an identifier bound to sym */
    public Tree Ident(Symbol sym) {
	// Builds through Ident(Name) so pos is stamped, then attaches sym and copies sym.type.
	Ident t = Ident(sym.name);
	t.sym = sym;
	t.type = sym.type;
	return t;
    }

    /** a selection of sym from selected */
    public Tree Select(Tree selected, Symbol sym) {
	Select t = Select(selected, sym.name);
	t.sym = sym;
	t.type = sym.type;
	return t;
    }

    /** the definition of the variable v */
    public Tree VarDef(Symbol.VarSymbol v, Tree init) {
	// The type tree comes from Type(v.type), so it also carries pos and its own type. flags and
	// name are taken from the symbol.
	VarDef t = VarDef(v.flags(), v.name, Type(v.type), init);
	t.sym = v;
	t.type = v.type;
	return t;
    }

    /** a tree naming the type t */
    public Tree Type(Type t) {
	// Chooses by kind: primitive and void types give a TypeIdent, arrays recurse on the element
	// type, and a class whose symbol has no owner, or an owner with an empty name, gives a bare
	// Ident. Any other class gives a Select on the tree for its owner's type. For a class C owned
	// by D, where D's owner has an empty name, the result is Select(Ident(D), C).
	Tree r;
	if (t.isPrimitive() || t.tag == VOID)
	    r = TypeIdent(t.tag);
	else if (t.tag == ARRAY)
	    r = TypeArray(Type(t.elemtype()));
	else if (t.tsym.owner == null || t.tsym.owner.name.length() == 0)
	    r = Ident(t.tsym.name);
	else
	    r = Select(Type(t.tsym.owner.type), t.tsym.name);
	// Set at every level of the recursion, so each inner node of the result also carries its Type.
	r.type = t;
	return r;
    }
}
