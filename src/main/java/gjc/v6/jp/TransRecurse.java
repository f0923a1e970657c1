/*
 * Rewrites a syntax tree in place: each handler visits a node's children and stores whatever the
 * visit returns back into that child's field or list cell. The visit helper hands a node to its
 * own visit method with this visitor, and the _case overloads cast the untyped argument to A and
 * call the matching translate handler. As shown here, every handler returns the node it was given,
 * so a subclass changes the tree by overriding a handler and returning a different node. The same
 * argument object reaches every node; it is the only state shared across the walk.
 */
package gjc.v6.jp;

import gjc.v6.tree.Tree;
import gjc.v6.util.List;

/**
 * Visitor that walks a tree and replaces every subtree with the result
 * of visiting it.
 */
class TransRecurse<A> extends Tree.Visitor {

    /**
     * Null-tolerant entry for one optional child: a missing child such as an absent else part or
     * initializer yields null, so the field being reassigned stays null.
     */
    public Tree visit(Tree tree, A args) {
        return tree!=null ? tree.visit(this, args) : null;
    }

    /**
     * Rewrites a list in place by replacing each head with its visited result, and returns the
     * same list object. A null list gives null, and an empty list is returned untouched. Unlike
     * visit, elements are not checked for null, so every element must be present. The cast to T is
     * unchecked; a replacement of another node kind is only caught later, when a caller reads that
     * element as T.
     */
    public <T extends Tree> List<T> doVisit(List<T> p, A args) {
	if (p != null) {
	    for (List<T> l = p; l.nonEmpty(); l = l.tail)
		l.head = (T)l.head.visit(this, args);
	    return p;
	}
	return null;
    }

    /**
     * Visits the package name first, then every top-level definition in order.
     */
    public Tree translate(Tree.TopLevel tree, A args) {
	tree.pid = visit(tree.pid, args);
	tree.defs = doVisit(tree.defs, args);
	return tree;
    }

    public Tree translate(Tree.Import tree, A args) {
	tree.qualid = visit(tree.qualid, args);
	return tree;
    }

    /**
     * Children are visited in declaration order: type parameters, superclass, interfaces, then
     * members. A subclass that gathers state in args sees them in that order.
     */
    public Tree translate(Tree.ClassDef tree, A args) {
	tree.typarams = doVisit(tree.typarams, args);
	tree.extending = visit(tree.extending, args);
	tree.implementing = doVisit(tree.implementing, args);
	tree.defs = doVisit(tree.defs, args);
	return tree;
    }

    public Tree translate(Tree.MethodDef tree, A args) {
	tree.restype = visit(tree.restype, args);
	tree.typarams = doVisit(tree.typarams, args);
	tree.params = doVisit(tree.params, args);
	tree.thrown = doVisit(tree.thrown, args);
	// Whatever visiting the body returns must be a Block or null. Null passes the cast, so a
	// method with no body keeps a null body, but an override that turns a block into any other
	// node makes this cast throw ClassCastException.
	tree.body = (Tree.Block)visit(tree.body, args);
	return tree;
    }

    public Tree translate(Tree.VarDef tree, A args) {
	tree.vartype = visit(tree.vartype, args);
	tree.init = visit(tree.init, args);
	return tree;
    }

    public Tree translate(Tree.Block tree, A args) {
	tree.stats = doVisit(tree.stats, args);
	return tree;
    }

    /**
     * The body is visited before the condition, matching their order in the source; WhileLoop
     * below uses the reverse order.
     */
    public Tree translate(Tree.DoLoop tree, A args) {
	tree.body = visit(tree.body, args);
	tree.cond = visit(tree.cond, args);
	return tree;
    }

    public Tree translate(Tree.WhileLoop tree, A args) {
	tree.cond = visit(tree.cond, args);
	tree.body = visit(tree.body, args);
	return tree;
    }

    /**
     * Init and step are statement lists and are rewritten element by element, while cond and body
     * are single nodes that may be null. Visiting follows field order, so the step is seen before
     * the body even though the body runs first.
     */
    public Tree translate(Tree.ForLoop tree, A args) {
	tree.init = doVisit(tree.init, args);
	tree.cond = visit(tree.cond, args);
	tree.step = doVisit(tree.step, args);
	tree.body = visit(tree.body, args);
	return tree;
    }

    public Tree translate(Tree.Labelled tree, A args) {
	tree.body = visit(tree.body, args);
	return tree;
    }

    public Tree translate(Tree.Switch tree, A args) {
	tree.selector = visit(tree.selector, args);
	tree.cases = doVisit(tree.cases, args);
	return tree;
    }

    public Tree translate(Tree.Case tree, A args) {
	tree.pat = visit(tree.pat, args);
	tree.stats = doVisit(tree.stats, args);
	return tree;
    }

    public Tree translate(Tree.Synchronized tree, A args) {
	tree.lock = visit(tree.lock, args);
	tree.body = visit(tree.body, args);
	return tree;
    }

    public Tree translate(Tree.Try tree, A args) {
	tree.body = visit(tree.body, args);
	tree.catchers = doVisit(tree.catchers, args);
	// An absent finally block leaves finalizer null through visit's null check.
	tree.finalizer = visit(tree.finalizer, args);
	return tree;
    }

    public Tree translate(Tree.Catch tree, A args) {
	// The catch parameter must stay a variable definition; an override that replaces a VarDef with
	// another node kind breaks this cast.
	tree.param = (Tree.VarDef)visit(tree.param, args);
	tree.body = visit(tree.body, args);
	return tree;
    }

    public Tree translate(Tree.Conditional tree, A args) {
	tree.cond = visit(tree.cond, args);
	tree.thenpart = visit(tree.thenpart, args);
	tree.elsepart = visit(tree.elsepart, args);
	return tree;
    }

    public Tree translate(Tree.Assert tree, A args) {
	tree.cond = visit(tree.cond, args);
	tree.msg = visit(tree.msg, args);
	return tree;
    }

    public Tree translate(Tree.Exec tree, A args) {
	tree.expr = visit(tree.expr, args);
	return tree;
    }

    /**
     * Break, Continue, Ident, Literal, TypeIdent and Erroneous nodes have no child trees to visit,
     * so their handlers return the node as is. Overriding one of them is the way to replace
     * leaves.
     */
    public Tree translate(Tree.Break tree, A args) {
	return tree;
    }

    public Tree translate(Tree.Continue tree, A args) {
	return tree;
    }

    public Tree translate(Tree.Return tree, A args) {
	tree.expr = visit(tree.expr, args);
	return tree;
    }

    public Tree translate(Tree.Throw tree, A args) {
	tree.expr = visit(tree.expr, args);
	return tree;
    }

    public Tree translate(Tree.Apply tree, A args) {
	tree.meth = visit(tree.meth, args);
	tree.args = doVisit(tree.args, args);
	return tree;
    }

    public Tree translate(Tree.NewClass tree, A args) {
	tree.encl = visit(tree.encl, args);
	tree.clazz = visit(tree.clazz, args);
	tree.args = doVisit(tree.args, args);
	// Def is null for a plain instance creation and holds a class body otherwise; null passes the
	// cast, but a replacement body must still be a ClassDef.
	tree.def = (Tree.ClassDef)visit(tree.def, args);
	return tree;
    }

    public Tree translate(Tree.NewArray tree, A args) {
	tree.elemtype = visit(tree.elemtype, args);
	tree.dims = doVisit(tree.dims, args);
	tree.elems = doVisit(tree.elems, args);
	return tree;
    }

    public Tree translate(Tree.Assign tree, A args) {
	tree.lhs = visit(tree.lhs, args);
	tree.rhs = visit(tree.rhs, args);
	return tree;
    }

    public Tree translate(Tree.Assignop tree, A args) {
	tree.lhs = visit(tree.lhs, args);
	tree.rhs = visit(tree.rhs, args);
	return tree;
    }

    /**
     * Operands are kept as a list, so unary and binary operations share this handler.
     */
    public Tree translate(Tree.Operation tree, A args) {
	tree.args = doVisit(tree.args, args);
	return tree;
    }

    public Tree translate(Tree.TypeCast tree, A args) {
	tree.clazz = visit(tree.clazz, args);
	tree.expr = visit(tree.expr, args);
	return tree;
    }

    public Tree translate(Tree.TypeTest tree, A args) {
	tree.expr = visit(tree.expr, args);
	tree.clazz = visit(tree.clazz, args);
	return tree;
    }

    public Tree translate(Tree.Indexed tree, A args) {
	tree.indexed = visit(tree.indexed, args);
	tree.index = visit(tree.index, args);
	return tree;
    }

    public Tree translate(Tree.Select tree, A args) {
	tree.selected = visit(tree.selected, args);
	return tree;
    }

    /**
     * Names are not resolved or changed here; an Ident comes back unchanged unless a subclass
     * overrides this handler.
     */
    public Tree translate(Tree.Ident tree, A args) {
	return tree;
    }

    public Tree translate(Tree.Literal tree, A args) {
	return tree;
    }

    public Tree translate(Tree.TypeIdent tree, A args) {
	return tree;
    }

    public Tree translate(Tree.TypeArray tree, A args) {
	tree.elemtype = visit(tree.elemtype, args);
	return tree;
    }

    public Tree translate(Tree.TypeApply tree, A args) {
	tree.clazz = visit(tree.clazz, args);
	tree.arguments = doVisit(tree.arguments, args);
	return tree;
    }

    public Tree translate(Tree.TypeParameter tree, A args) {
	tree.extBound = visit(tree.extBound, args);
	tree.implBound = visit(tree.implBound, args);
	return tree;
    }

    /**
     * Erroneous nodes pass through unchanged, so a tree that already holds errors can still be
     * walked.
     */
    public Tree translate(Tree.Erroneous tree, A args) {
	return tree;
    }

    // Visitor entry points, forwarding to the typed handlers above.

    public Object _case(Tree tree, Object args) {
	// Fallback for a node whose static type is only Tree; it defers to the superclass's handling
	// after casting args. Because A is erased, this cast and every other (A) cast in the overloads
	// perform no runtime check, so an argument of the wrong type only fails where a subclass
	// actually uses it.
	return super._case(tree, (A)args);
    }

    public Object _case(Tree.Erroneous tree, Object args) {
	// Each _case overload pairs one node class with the translate handler of the same class, so
	// adding a node kind needs both a handler and a matching entry point.
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeParameter tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeApply tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeArray tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeIdent tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Literal tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Ident tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Select tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Indexed tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeTest tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.TypeCast tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Operation tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Assignop tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Assign tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.NewArray tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.NewClass tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Apply tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Throw tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Return tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Continue tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Break tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Exec tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Assert tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Conditional tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Catch tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Try tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Synchronized tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Case tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Switch tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Labelled tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.ForLoop tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.WhileLoop tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.DoLoop tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Block tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.VarDef tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.MethodDef tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.ClassDef tree, Object args) {
	return translate(tree, (A)args);
    }

    public Object _case(Tree.Import tree, Object args) {
	return translate(tree, (A)args);
    }

    /**
     * Entry point for a whole compilation unit; visiting it rewrites every definition reachable
     * from it and returns the same TopLevel node unless a subclass overrides its handler.
     */
    public Object _case(Tree.TopLevel tree, Object args) {
	return translate(tree, (A)args);
    }

}
