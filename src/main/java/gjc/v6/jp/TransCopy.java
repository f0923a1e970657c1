/*
 * Builds a structurally identical syntax tree by visiting every node and having the Factory passed
 * as the visitor argument create a fresh node of the same kind. Each child comes from recursively
 * visiting the original's child through visit or mapVisit. After construction, defaultCase stamps
 * the original's pos, internalPos and type onto the new node. Resolved attributes such as sym,
 * operator, constructor and the import scopes are assigned by reference, so the result has new
 * nodes but shares symbols and types with the source.
 */
package gjc.v6.jp;

import gjc.v6.tree.Tree;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;

/**将语法树中的每一个节点复制出来，没有对节点任何加工 */
class TransCopy extends Tree.Visitor<Tree,Factory>{
	public TransCopy() {
	}
	
	/**
	 * Dispatch for a single child: a null child, such as a missing else part or initializer,
	 * yields null instead of a NullPointerException, so optional parts stay absent in the copy.
	 */
	public final Tree visit(Tree t,Factory env){
		return t != null ? t.visit(this, env) : null;
	}
	
	/**
	 * Copies a list element by element through Tree.mapVisit; a null list comes back as null
	 * rather than as an empty list, so the factory sees the same distinction as in the original.
	 */
	public final<T extends Tree> List<Tree> mapVisit(List<T> ts,Factory env){
		return ts != null ? Tree.mapVisit(ts,this,env) : null;
	}
	
	/** 把原节点的位置和类型复制到副本上 */
	private void defaultCase(Tree t,Tree copy){
		// Every case calls this last, so these three values on the copy always equal the
		// original's, whatever the factory assigned during construction.
		copy.pos = t.pos;
		copy.internalPos = t.internalPos;
		copy.type = t.type;
	}
	
	public Tree _case(TopLevel tree, Factory f) {
		TopLevel copy = f.TopLevel(visit(tree.pid, f),mapVisit(tree.defs, f));
		// Source file, package and both import scopes are the original's objects, so entering
		// names into the copy's scopes also changes the original's.
		copy.sourcefile = tree.sourcefile;
		copy.packge = tree.packge;
		copy.namedImportScope = tree.namedImportScope;
		copy.starImportScope = tree.starImportScope;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Import tree, Factory f) {
		Tree copy = f.Import(visit(tree.qualid, f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(ClassDef tree, Factory f) {
		ClassDef copy = f.ClassDef(tree.flags,tree.name,mapVisit(tree.typarams, f),visit(tree.extending, f),
				mapVisit(tree.implementing, f),mapVisit(tree.defs, f));
		// The class symbol is reused rather than duplicated, so both trees refer to the same
		// symbol and any change made to it is seen through either one.
		copy.sym = tree.sym;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(MethodDef tree, Factory f) {
		// The copied body is cast back to Block for the factory; a missing body stays null because
		// casting null succeeds.
		MethodDef copy = f.MethodDef(tree.flags,tree.name,visit(tree.restype, f),mapVisit(tree.typarams, f),
				mapVisit(tree.params, f),mapVisit(tree.thrown, f),(Block)visit(tree.body, f));
		copy.sym = tree.sym;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(VarDef tree, Factory f) {
		VarDef copy = f.VarDef(tree.flags,tree.name,visit(tree.vartype, f),visit(tree.init, f));
		copy.sym = tree.sym;
		// merge is not a factory parameter, so it is copied separately after construction; without
		// this line the copy would lose it.
		copy.merge = visit(tree.merge, f);
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Block tree, Factory f) {
		Tree copy = f.Block(tree.flags,mapVisit(tree.stats,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(DoLoop tree, Factory f) {
		Tree copy = f.DoLoop(visit(tree.body,f),visit(tree.cond,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(WhileLoop tree, Factory f) {
		Tree copy = f.WhileLoop(visit(tree.cond,f),visit(tree.body,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(ForLoop tree, Factory f) {
		Tree copy = f.ForLoop(mapVisit(tree.init,f),visit(tree.cond,f),
				mapVisit(tree.step,f),visit(tree.body,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Labelled tree, Factory f) {
		Tree copy = f.Labelled(tree.label,visit(tree.body,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Switch tree, Factory f) {
		Tree copy = f.Switch(visit(tree.selector,f),mapVisit(tree.cases,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Case tree, Factory f) {
		Tree copy = f.Case(visit(tree.pat,f),mapVisit(tree.stats,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Synchronized tree, Factory f) {
		Tree copy = f.Synchronized(visit(tree.lock,f),visit(tree.body,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Tree.Try tree, Factory f) {
		Tree copy = f.Try(visit(tree.body,f),mapVisit(tree.catchers, f),
				visit(tree.finalizer,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(gjc.v6.tree.Tree.Catch tree, Factory f) {
		// The factory needs the catch parameter as a VarDef; copying a VarDef goes through the
		// VarDef case, and its result is cast here.
		Tree copy = f.Catch((VarDef)visit(tree.param,f),visit(tree.body,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Conditional tree, Factory f) {
		Tree copy = f.Conditional(tree.tag,visit(tree.cond,f),visit(tree.thenpart,f),
				visit(tree.elsepart,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Assert tree, Factory f) {
		Tree copy = f.Assert(visit(tree.cond,f),visit(tree.msg,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Exec tree, Factory f) {
		Tree copy = f.Exec(visit(tree.expr,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Break tree, Factory f) {
		// Break and Continue carry only a label name, so there is no child to visit.
		Tree copy = f.Break(tree.label);
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Continue tree, Factory f) {
		Tree copy = f.Continue(tree.label);
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Return tree, Factory f) {
		Tree copy = f.Return(visit(tree.expr,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Throw tree, Factory f) {
		Tree copy = f.Throw(visit(tree.expr,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Apply tree, Factory f) {
		Tree copy = f.Apply(visit(tree.meth,f),mapVisit(tree.args,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(NewClass tree, Factory f) {
		NewClass copy = f.NewClass(visit(tree.encl,f),visit(tree.clazz,f),mapVisit(tree.args,f),
				(ClassDef)visit(tree.def,f));
		// at and constructor are shared with the original, while the optional anonymous class body
		// in def is deep-copied and cast back to ClassDef, staying null when absent.
		copy.at = tree.at;
		copy.constructor = tree.constructor;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(NewArray tree, Factory f) {
		Tree copy = f.NewArray(visit(tree.elemtype,f),mapVisit(tree.dims,f),mapVisit(tree.elems,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Assign tree, Factory f) {
		Tree copy = f.Assign(visit(tree.lhs,f),visit(tree.rhs,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Assignop tree, Factory f) {
		Assignop copy = f.Assignop(tree.tag,visit(tree.lhs,f),visit(tree.rhs,f));
		// The resolved operator is reused because the factory receives only the tag and the
		// operands.
		copy.operator = tree.operator;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Operation tree, Factory f) {
		Operation copy = f.Operation(tree.tag,mapVisit(tree.args,f));
		copy.operator = tree.operator;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeCast tree, Factory f) {
		Tree copy = f.TypeCast(visit(tree.clazz,f),visit(tree.expr,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeTest tree, Factory f) {
		Tree copy = f.TypeTest(visit(tree.expr,f),visit(tree.clazz,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Indexed tree, Factory f) {
		Tree copy = f.Indexed(visit(tree.indexed,f),visit(tree.index,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Select tree, Factory f) {
		Select copy = f.Select(visit(tree.selected,f),tree.name);
		copy.sym = tree.sym;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Ident tree, Factory f) {
		Ident copy = f.Ident(tree.name);
		copy.sym = tree.sym;
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Literal tree, Factory f) {
		Tree copy = f.Literal(tree.typetag,tree.value);
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeIdent tree, Factory f) {
		Tree copy = f.TypeIdent(tree.typetag);
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeArray tree, Factory f) {
		Tree copy = f.TypeArray(visit(tree.elemtype,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeApply tree, Factory f) {
		Tree copy =f.TypeApply(visit(tree.clazz,f),mapVisit(tree.arguments,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(TypeParameter tree, Factory f) {
		Tree copy = f.TypeParameter(tree.name,visit(tree.extBound,f),
			visit(tree.implBound,f));
		defaultCase(tree, copy);
		return copy;
	}

	public Tree _case(Erroneous tree, Factory f) {
		// Nothing is read from the erroneous node, so the copy keeps only what defaultCase
		// restores.
		Tree copy = f.Erroneous();
		defaultCase(tree, copy);
		return copy;
	}

}
