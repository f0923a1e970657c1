/*
 * Turns a method-call tree into the pieces a rewrite needs: the receiver expression, the
 * receiver's type, the method name and its method symbol, and flags telling whether the receiver
 * is static or is this/super. Each constructor dispatches on the tree tag (SELECT for a select, IDENT
 * for a bare identifier). For any other tag, or for a symbol that is not a method, it logs an internal
 * error and returns with the fields still at their defaults.
 */
package gjc.v6.jp;

import gjc.v6.code.Kinds;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.tree.Tree;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

public class MethodAccess implements Kinds {
    /**
     * The receiver expression. For a select it is the tree left of the dot. For an unqualified
     * call it is built here, because the source has no receiver.
     */
    Tree ref;
    boolean isStaticRef;
    boolean isSelfRef;
    Name            name;
    Symbol.MethodSymbol    fun;          /** the method to be called */
    /**
     * For a select this is the static type of the left-hand expression; for an unqualified call it
     * is the enclosing class's type.
     */
    Type            refType;

    /** constructor for a local context */
    public MethodAccess(Tools tools, Context context, Tree meth, Log log) {
	switch (meth.tag) {
        case Tree.SELECT: { // select
	    Tree.Select nmeth = (Tree.Select)meth;
	    // Only symbol kind MTH is accepted. On any other kind the constructor returns early with
	    // ref, name and fun still null.
	    if (nmeth.sym.kind != MTH) {
		log.error(meth.pos, "internal: not a method (" +
			  nmeth.sym.kind + ")");
		return;
	    }
	    ref = nmeth.selected; // get the left reference (of '.')
            isStaticRef = tools.isStaticRef(ref);
	    // isSelf is true only for a bare this or super identifier, so a receiver like obj or
	    // Outer.this gives false.
	    isSelfRef = isSelf(ref);
	    refType = ref.type;
	    name = nmeth.name;
	    fun = (Symbol.MethodSymbol)(nmeth.sym);
	    break;
	}
        case Tree.IDENT: { // ident
	    Tree.Ident nmeth = (Tree.Ident)meth;
	    if (nmeth.sym.kind != MTH) {
		log.error(nmeth.pos, "internal: not a method (" +
			      nmeth.sym.kind + ")");
		return;
	    }
	    // An unqualified call has an implied receiver. In a static context it is the class
	    // reference from tools.getRef; otherwise a fresh this identifier is made with context.f,
	    // so later code can treat both like a select.
	    if (context.isStatic()) {
		ref = tools.getRef(context.clazz);
		isStaticRef = true;
                isSelfRef = false;
	    }
	    else {
		ref = context.f.Ident(Names._this);
		isStaticRef = false;
		isSelfRef = true;
	    }
	    refType = context.clazz.type;
	    name = nmeth.name;
	    fun = (Symbol.MethodSymbol)(nmeth.sym);
	    break;
	}
        default:
	    log.error(meth.pos, "internal: unexpected tag (" + meth.tag + ")");
	    return;

	}

    }
    /** constructor for a replicated context */
    public MethodAccess(Tools tools, ReplicatedContext replicatedContext, Tree meth, Log log) {
	switch (meth.tag) {
        case Tree.SELECT: { // select
	    Tree.Select nmeth = (Tree.Select)meth;
            // Unlike the local constructor, a select without a symbol is accepted silently:
            // nothing is logged and every field keeps its default.
            if (nmeth.sym == null) {
                // no symbol: nothing to record
                break;
            }
	    if (nmeth.sym.kind != MTH) {
		log.error(meth.pos, "internal: not a method (" +
			  nmeth.sym.kind + ")");
		return;
	    }
	    ref = nmeth.selected; // get the left reference (of '.')
            isStaticRef = tools.isStaticRef(ref);
	    isSelfRef = isSelf(ref);
	    refType = ref.type;
	    name = nmeth.name;
	    fun = (Symbol.MethodSymbol)(nmeth.sym);
	    break;
	}
        case Tree.IDENT: { // ident
	    Tree.Ident nmeth = (Tree.Ident)meth;
	    if (nmeth.sym.kind != MTH) {
		log.error(nmeth.pos, "internal: not a method (" +
			      nmeth.sym.kind + ")");
		return;
	    }
	    // Only the static case builds a receiver, here an identifier naming the class.
	    if (replicatedContext.isStatic()) {
		ref = replicatedContext.f.Ident(replicatedContext.clazz);
		isStaticRef = true;
                isSelfRef = false;
	    }
	    refType = replicatedContext.clazz.type;
	    name = nmeth.name;
	    fun = (Symbol.MethodSymbol)(nmeth.sym);
	    break;
	}
        default:
	    log.error(meth.pos, "internal: unexpected tag (" + meth.tag + ")");
	    return;
	}
    }

    /**
     * Returns true for any bare identifier; for a select it checks the left side with isSelf, so
     * this.m gives true and a.b.m gives false.
     */
    boolean isSelfRef(Tree ref) {
	if (ref.tag == Tree.IDENT)
	    return true;
	else if (ref.tag == Tree.SELECT) {
	    return isSelf(((Tree.Select)ref).selected);
	}
	else
	return false;
    }

    boolean isSelf(Tree t) {
	if (t.tag == Tree.IDENT) {
	    Name name = ((Tree.Ident)t).name;
	    // Compared with == against the shared Names constants, not by string content.
	    return (name == Names._this ||
		    name == Names._super);
	} 
	else
	    return false;
    }    

}
