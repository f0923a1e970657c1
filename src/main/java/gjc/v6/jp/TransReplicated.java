/*
 * Rewrites a replicated class into two compilation units: the class itself with its instance
 * members, and a companion class implementation whose single object holds the former static
 * members as instance members. translate first runs the body translator with the class as current,
 * restoring the context afterwards. It then sorts each definition into the instance or statics
 * list, adds a static reference to the companion and a __new factory per constructor, and prints
 * both units through makeTopLevel.
 */
package gjc.v6.jp;

import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeInfo;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

/**
 * Splits a replicated class R into its instance part R, which also holds _myClassImpl and a
 * static __new(node, ...) per constructor, and R_class_impl, whose one object holds the former
 * static members as instance members. The members are visited by TransReplicatedBody first.
 */
public class TransReplicated implements Flags {
    final Tools tools;
    final ReplicatedNames names;
    final Log log;

    public TransReplicated(Hashtable<String, String> options, Log log, Tools tools) {
	this.tools = tools;
	this.names = tools.replicatedNames;
	this.log = log;
    }

    public ReplicatedClassBundle translate(Tree.ClassDef cd, ReplicatedContext c) {
	// Every generated tree is positioned at 0.
	TreeMaker f = tools.f.at(0);
	int state = c.getState();
	Symbol.ClassSymbol prev = c.setClass(cd.sym);
	try {
	    c.transReplicatedBody.doVisit(cd.defs, c);
	} finally {
	    c.setClass(prev);
	    c.setState(state);
	}
	Name implName = cd.name.append(names.classImplSuffix);
	ListBuffer<Tree> instance = new ListBuffer<Tree>(), statics = new ListBuffer<Tree>();
	// In the replicated class, the reference field is initialized by calling the companion's
	// static factory method.
	instance.append(f.VarDef(PUBLIC | STATIC | FINAL, names.refClassImpl, f.Ident(implName),
		f.Apply(f.Select(f.Ident(implName), names.nameFactoryMethod), new List<Tree>())));
	// the singleton is _myClassImpl from its first initializer on, which the others may use
	statics.append(f.VarDef(PUBLIC | STATIC, names.refClassImpl, f.Ident(implName),
		f.NewClass(null, f.Ident(implName), new List<Tree>(), null)));
	statics.append(f.Block(0, List.<Tree>make(f.Exec(f.Assign(f.Ident(names.refClassImpl), f.Ident(gjc.v6.util.Names._this))))));
	// The companion's factory returns its static reference field.
	statics.append(f.MethodDef(PUBLIC | STATIC, names.nameFactoryMethod, f.Ident(implName), new List<Tree>(),
		new List<Tree>(), new List<Tree>(), f.Block(0, List.<Tree>make(f.Return(f.Ident(names.refClassImpl))))));
	boolean hasConstructor = false;
	for (Tree def : cd.defs) {
	    // Instance members and every nested class stay in the instance part; each constructor is
	    // followed by its factory.
	    if ((TreeInfo.flags(def) & STATIC) == 0 || def.tag == Tree.CLASSDEF) {
		instance.append(def);
		if (def.tag == Tree.METHODDEF && tools.isConstructor((Tree.MethodDef)def)) {
		    hasConstructor = true;
		    instance.append(factory(f, cd, (Tree.MethodDef)def));
		}
	    } else if (def.tag == Tree.VARDEF) {
		((Tree.VarDef)def).flags = ((Tree.VarDef)def).flags & ~(STATIC | PRIVATE | PROTECTED) | PUBLIC;
		statics.append(def);
	    } else if (def.tag == Tree.METHODDEF) {
		((Tree.MethodDef)def).flags = MethodInfo.methodClassImplModifiers(((Tree.MethodDef)def).flags) & ~STATIC;
		statics.append(def);
	    } else {
		((Tree.Block)def).flags = 0;
		statics.append(def);
	    }
	}
	// Without a declared constructor, one factory with only the node parameter is added.
	if (!hasConstructor)
	    instance.append(factory(f, cd, null));
	Tree.ClassDef replicated = f.ClassDef(cd.flags, cd.name, cd.typarams,
		cd.extending != null && tools.isReplicated(cd.extending.type) ? cd.extending : tools.getRef(names.JPReplicatedObject.toList()),
		cd.implementing, instance.toList());
	Tree.ClassDef classImpl = f.ClassDef(PUBLIC, implName, new List<Tree>(), tools.getRef(names.JPReplicatedObject.toList()),
		new List<Tree>(), statics.toList());
	ReplicatedClassBundle b = new ReplicatedClassBundle();
	SourceGenerator.Scope s = new SourceGenerator.Scope();
	s.set("unit", tools.makeTopLevel(replicated, c.toplevel));
	b.replicatedClass.append(s, "@unit@");
	s.set("unit", tools.makeTopLevel(classImpl, c.toplevel, implName));
	b.classImpl.append(s, "@unit@");
	return b;
    }

    /** public static R __new(jp.lang.Node _node, params) { return new R(args); } */
    private Tree factory(TreeMaker f, Tree.ClassDef cd, Tree.MethodDef constructor) {
	// For a constructor R(int x) throws E this builds public static R __new(jp.lang.Node _node,
	// int x) throws E { return new R(x); }; _node is not passed on.
	ListBuffer<Tree> params = new ListBuffer<Tree>(), args = new ListBuffer<Tree>();
	params.append(f.VarDef(0, Name.fromString("_node"), tools.getRef(Name.fromString("jp.lang.Node").toList()), null));
	List<Tree> thrown = new List<Tree>();
	if (constructor != null) {
	    for (Tree p : constructor.params) {
		Tree.VarDef v = (Tree.VarDef)p;
		// Each parameter keeps its flags and type tree but gets no initializer.
		params.append(f.VarDef(v.flags, v.name, v.vartype, null));
		args.append(f.Ident(v.name));
	    }
	    thrown = constructor.thrown;
	}
	return f.MethodDef(PUBLIC | STATIC, names.__new, f.Ident(cd.name), new List<Tree>(), params.toList(), thrown,
		f.Block(0, List.<Tree>make(f.Return(f.NewClass(null, f.Ident(cd.name), args.toList(), null)))));
    }
}
