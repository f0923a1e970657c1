/*
 * Defines the node classes of the compiler's syntax trees and the double dispatch used to walk
 * them. Every node subclass sets its integer tag and implements visit by calling the Visitor
 * overload that matches its own class, so a Visitor subclass overrides only the cases it needs and
 * all others fall through to _case(Tree), which returns null. Factory lists one building method
 * per node kind, and TreeMaker implements it to stamp positions. The constructors never set type
 * or the symbol fields, so these start null until other code fills them in. mapVisit and toString
 * are shared helpers for visiting a list of nodes and for printing a node.
 */
package gjc.v6.tree;

import gjc.v6.code.Scope;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Name;

/**
 * Syntax trees. Each node kind is a nested class; tag tells the kind (and the operator of an
 * Operation or Assignop, whose tag is its operator's + ASGOFFSET).
 */
public abstract class Tree {
    /**
     * Node kinds run from 1 to 37 and the operator tags POS to MOD run from 38 to 64. An
     * Assignop's tag is its operator's tag plus ASGOFFSET: PLUS gives 60 + 17 = 77 and MOD gives
     * 81, both between MOD (64) and ASSERT (82). Subtracting ASGOFFSET gets the operator back.
     */
    public static final int TOPLEVEL = 1, IMPORT = 2, CLASSDEF = 3, METHODDEF = 4, VARDEF = 5, BLOCK = 6, DOLOOP = 7,
	WHILELOOP = 8, FORLOOP = 9, LABELLED = 10, SWITCH = 11, CASE = 12, SYNCHRONIZED = 13, TRY = 14,
	CATCH = 15, CONDEXPR = 16, CONDITIONAL = 17, EXEC = 18, BREAK = 19, CONTINUE = 20, RETURN = 21,
	THROW = 22, APPLY = 23, NEWCLASS = 24, NEWARRAY = 25, ASSIGN = 26, TYPECAST = 27, TYPETEST = 28,
	INDEXED = 29, SELECT = 30, IDENT = 31, LITERAL = 32, TYPEIDENT = 33, TYPEARRAY = 34,
	TYPEAPPLY = 35, TYPEPARAMETER = 36, ERRONEOUS = 37,
	POS = 38, NEG = 39, NOT = 40, COMPL = 41, PREINC = 42, PREDEC = 43, POSTINC = 44, POSTDEC = 45,
	OR = 46, AND = 47, BITOR = 48, BITXOR = 49, BITAND = 50, EQ = 51, NE = 52, LT = 53, GT = 54,
	LE = 55, GE = 56, SL = 57, SR = 58, USR = 59, PLUS = 60, MINUS = 61, MUL = 62, DIV = 63, MOD = 64,
	ASGOFFSET = 17, ASSERT = 82;

    /**
     * Set by each constructor. Conditional, Operation and Assignop take it from their caller
     * instead of fixing it, so each of those three classes can carry more than one tag.
     */
    public int tag;
    /** source position, line << 10 | column; 0 for generated trees */
    public int pos;
    public int internalPos;
    /**
     * Starts null. TreeMaker fills it for calls whose method tree already has a method type, for
     * identifiers, selections and variable definitions built from symbols, and for every tree
     * built by its Type method.
     */
    public Type type;

    /** calls the visitor's case for this node kind */
    public abstract <R> R visit(Visitor v, Object arg);

    /**
     * Visits each element of trees in list order with the same visitor and argument, and returns
     * the results in a new list of the same length. An empty input gives an empty list without
     * calling the visitor. A null result from a case is kept as a null element.
     */
    public static <T extends Tree, R, A> List<R> mapVisit(List<T> trees, Visitor<R, A> v, A arg) {
	ListBuffer<R> buf = new ListBuffer<R>();
	for (List<T> l = trees; l.nonEmpty(); l = l.tail)
	    buf.append(l.head.<R>visit(v, arg));
	return buf.toList();
    }

    /**
     * Prints the node with Pretty's printStat into an in-memory byte stream and decodes it with
     * the platform's default charset, so every call prints the whole subtree again.
     */
    public String toString() {
	java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
	new Pretty(new java.io.PrintStream(out)).printStat(this);
	return out.toString();
    }


    /**
     * The constructor stores pid and defs. It leaves sourcefile, packge, namedImportScope and
     * starImportScope null for other code to set.
     */
    public static class TopLevel extends Tree {
	public Tree pid;
	public List<Tree> defs;
	public Name sourcefile;
	public Symbol.TypeSymbol packge;
	public Scope namedImportScope, starImportScope;

	public TopLevel(Tree pid, List<Tree> defs) {
	    this.tag = TOPLEVEL;
	    this.pid = pid;
	    this.defs = defs;
	}

	/**
	 * Overload resolution on the static type of this picks _case(TopLevel, ...). The unchecked
	 * cast to R is needed because the visitor parameter is the raw Visitor type. Every node
	 * class's visit repeats this pattern with its own overload.
	 */
	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Holds only the qualid tree. Its pos comes from the maker, and its type from whatever code
     * fills it in.
     */
    public static class Import extends Tree {
	public Tree qualid;

	public Import(Tree qualid) {
	    this.tag = IMPORT;
	    this.qualid = qualid;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * The constructor takes the declared parts and leaves sym null until a class symbol is
     * attached. TreeInfo.flags and TreeInfo.symbol read flags and sym through the tag, so their
     * callers need no cast.
     */
    public static class ClassDef extends Tree {
	public int flags;
	public Name name;
	public List<Tree> typarams;
	public Tree extending;
	public List<Tree> implementing;
	public List<Tree> defs;
	public Symbol.ClassSymbol sym;

	public ClassDef(int flags, Name name, List<Tree> typarams, Tree extending, List<Tree> implementing, List<Tree> defs) {
	    this.tag = CLASSDEF;
	    this.flags = flags;
	    this.name = name;
	    this.typarams = typarams;
	    this.extending = extending;
	    this.implementing = implementing;
	    this.defs = defs;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * body is typed Block rather than Tree, so only a Block or null can be stored there. sym is
     * left null by the constructor.
     */
    public static class MethodDef extends Tree {
	public int flags;
	public Name name;
	public Tree restype;
	public List<Tree> typarams;
	public List<Tree> params;
	public List<Tree> thrown;
	public Block body;
	public Symbol.MethodSymbol sym;

	public MethodDef(int flags, Name name, Tree restype, List<Tree> typarams, List<Tree> params, List<Tree> thrown, Block body) {
	    this.tag = METHODDEF;
	    this.flags = flags;
	    this.name = name;
	    this.restype = restype;
	    this.typarams = typarams;
	    this.params = params;
	    this.thrown = thrown;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * merge and sym are left null by the constructor. TreeMaker's VarDef(VarSymbol, Tree) overload
     * fills in sym and type.
     */
    public static class VarDef extends Tree {
	public int flags;
	public Name name;
	public Tree vartype;
	public Tree init;
	public Tree merge;
	public Symbol.VarSymbol sym;

	public VarDef(int flags, Name name, Tree vartype, Tree init) {
	    this.tag = VARDEF;
	    this.flags = flags;
	    this.name = name;
	    this.vartype = vartype;
	    this.init = init;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * flags lets a block carry modifiers, which TreeInfo.flags reads just as it does for class,
     * method and variable definitions.
     */
    public static class Block extends Tree {
	public int flags;
	public List<Tree> stats;

	public Block(int flags, List<Tree> stats) {
	    this.tag = BLOCK;
	    this.flags = flags;
	    this.stats = stats;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * The constructor order is body then cond, the reverse of WhileLoop and of the matching
     * Factory methods. Both arguments are Tree, so swapping them at a call site still compiles.
     */
    public static class DoLoop extends Tree {
	public Tree body;
	public Tree cond;

	public DoLoop(Tree body, Tree cond) {
	    this.tag = DOLOOP;
	    this.body = body;
	    this.cond = cond;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class WhileLoop extends Tree {
	public Tree cond;
	public Tree body;

	public WhileLoop(Tree cond, Tree body) {
	    this.tag = WHILELOOP;
	    this.cond = cond;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * init and step are List<Tree>, so each can hold several trees, while cond and body are single
     * trees.
     */
    public static class ForLoop extends Tree {
	public List<Tree> init;
	public Tree cond;
	public List<Tree> step;
	public Tree body;

	public ForLoop(List<Tree> init, Tree cond, List<Tree> step, Tree body) {
	    this.tag = FORLOOP;
	    this.init = init;
	    this.cond = cond;
	    this.step = step;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Names are created only through Name.fromString, which keeps one object per string, so a
     * Break or Continue label can be matched to this label with ==.
     */
    public static class Labelled extends Tree {
	public Name label;
	public Tree body;

	public Labelled(Name label, Tree body) {
	    this.tag = LABELLED;
	    this.label = label;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Switch extends Tree {
	public Tree selector;
	public List<Tree> cases;

	public Switch(Tree selector, List<Tree> cases) {
	    this.tag = SWITCH;
	    this.selector = selector;
	    this.cases = cases;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Case extends Tree {
	public Tree pat;
	public List<Tree> stats;

	public Case(Tree pat, List<Tree> stats) {
	    this.tag = CASE;
	    this.pat = pat;
	    this.stats = stats;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Synchronized extends Tree {
	public Tree lock;
	public Tree body;

	public Synchronized(Tree lock, Tree body) {
	    this.tag = SYNCHRONIZED;
	    this.lock = lock;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * catchers is List<Tree> here, while Factory.Try accepts List<? extends Tree>. TreeMaker
     * bridges the two with an unchecked cast.
     */
    public static class Try extends Tree {
	public Tree body;
	public List<Tree> catchers;
	public Tree finalizer;

	public Try(Tree body, List<Tree> catchers, Tree finalizer) {
	    this.tag = TRY;
	    this.body = body;
	    this.catchers = catchers;
	    this.finalizer = finalizer;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * param is typed VarDef rather than Tree, so the caught variable's flags, name, vartype and
     * sym can be read without a cast.
     */
    public static class Catch extends Tree {
	public VarDef param;
	public Tree body;

	public Catch(VarDef param, Tree body) {
	    this.tag = CATCH;
	    this.param = param;
	    this.body = body;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * The caller supplies the tag, and the constants include both CONDEXPR and CONDITIONAL. The
     * class alone doesn't say which one a node is, so code must test tag.
     */
    public static class Conditional extends Tree {
	public Tree cond;
	public Tree thenpart;
	public Tree elsepart;

	public Conditional(int tag, Tree cond, Tree thenpart, Tree elsepart) {
	    this.tag = tag;
	    this.cond = cond;
	    this.thenpart = thenpart;
	    this.elsepart = elsepart;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Exec extends Tree {
	public Tree expr;

	public Exec(Tree expr) {
	    this.tag = EXEC;
	    this.expr = expr;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Break extends Tree {
	public Name label;

	public Break(Name label) {
	    this.tag = BREAK;
	    this.label = label;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Continue extends Tree {
	public Name label;

	public Continue(Name label) {
	    this.tag = CONTINUE;
	    this.label = label;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Return extends Tree {
	public Tree expr;

	public Return(Tree expr) {
	    this.tag = RETURN;
	    this.expr = expr;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Throw extends Tree {
	public Tree expr;

	public Throw(Tree expr) {
	    this.tag = THROW;
	    this.expr = expr;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * TreeMaker.Apply sets type at creation when meth already has a method type; otherwise type
     * stays null.
     */
    public static class Apply extends Tree {
	public Tree meth;
	public List<Tree> args;

	public Apply(Tree meth, List<Tree> args) {
	    this.tag = APPLY;
	    this.meth = meth;
	    this.args = args;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * constructor and at are not set by the constructor.
     */
    public static class NewClass extends Tree {
	public Tree encl;
	public Tree clazz;
	public List<Tree> args;
	public ClassDef def;
	/** the node of a jp "at" clause, or null */
	public Tree at;
	public Symbol constructor;

	public NewClass(Tree encl, Tree clazz, List<Tree> args, ClassDef def) {
	    this.tag = NEWCLASS;
	    this.encl = encl;
	    this.clazz = clazz;
	    this.args = args;
	    this.def = def;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * dims and elems are separate lists, and the constructor stores whatever it is given for each.
     */
    public static class NewArray extends Tree {
	public Tree elemtype;
	public List<Tree> dims;
	public List<Tree> elems;

	public NewArray(Tree elemtype, List<Tree> dims, List<Tree> elems) {
	    this.tag = NEWARRAY;
	    this.elemtype = elemtype;
	    this.dims = dims;
	    this.elems = elems;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Assign extends Tree {
	public Tree lhs;
	public Tree rhs;

	public Assign(Tree lhs, Tree rhs) {
	    this.tag = ASSIGN;
	    this.lhs = lhs;
	    this.rhs = rhs;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class TypeCast extends Tree {
	public Tree clazz;
	public Tree expr;

	public TypeCast(Tree clazz, Tree expr) {
	    this.tag = TYPECAST;
	    this.clazz = clazz;
	    this.expr = expr;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class TypeTest extends Tree {
	public Tree expr;
	public Tree clazz;

	public TypeTest(Tree expr, Tree clazz) {
	    this.tag = TYPETEST;
	    this.expr = expr;
	    this.clazz = clazz;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class Indexed extends Tree {
	public Tree indexed;
	public Tree index;

	public Indexed(Tree indexed, Tree index) {
	    this.tag = INDEXED;
	    this.indexed = indexed;
	    this.index = index;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * sym starts null. TreeMaker's Select(Tree, Symbol) overload sets it along with type, and
     * TreeInfo.symbol reads it.
     */
    public static class Select extends Tree {
	public Tree selected;
	public Name name;
	public Symbol sym;

	public Select(Tree selected, Name name) {
	    this.tag = SELECT;
	    this.selected = selected;
	    this.name = name;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * sym starts null, and TreeMaker's Ident(Symbol) overload sets it along with type. A
     * TypeApply's symbol is looked up through its clazz, which may be one of these.
     */
    public static class Ident extends Tree {
	public Name name;
	public Symbol sym;

	public Ident(Name name) {
	    this.tag = IDENT;
	    this.name = name;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * value is a plain Object paired with typetag. The node does not check that they agree, so
     * whoever builds it must keep them consistent.
     */
    public static class Literal extends Tree {
	public int typetag;
	public Object value;

	public Literal(int typetag, Object value) {
	    this.tag = LITERAL;
	    this.typetag = typetag;
	    this.value = value;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Described only by typetag. TreeMaker.Type makes these for primitive types and void, passing
     * the Type's own tag.
     */
    public static class TypeIdent extends Tree {
	public int typetag;

	public TypeIdent(int typetag) {
	    this.tag = TYPEIDENT;
	    this.typetag = typetag;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Each node adds one array dimension: TreeMaker.Type turns a two-dimensional int array into
     * TypeArray(TypeArray(TypeIdent)).
     */
    public static class TypeArray extends Tree {
	public Tree elemtype;

	public TypeArray(Tree elemtype) {
	    this.tag = TYPEARRAY;
	    this.elemtype = elemtype;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    public static class TypeApply extends Tree {
	public Tree clazz;
	public List<Tree> arguments;

	public TypeApply(Tree clazz, List<Tree> arguments) {
	    this.tag = TYPEAPPLY;
	    this.clazz = clazz;
	    this.arguments = arguments;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * The two bounds are kept in separate fields, and either is stored exactly as passed.
     */
    public static class TypeParameter extends Tree {
	public Name name;
	public Tree extBound;
	public Tree implBound;

	public TypeParameter(Name name, Tree extBound, Tree implBound) {
	    this.tag = TYPEPARAMETER;
	    this.name = name;
	    this.extBound = extBound;
	    this.implBound = implBound;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Has no fields of its own; only its tag, pos and type describe it.
     */
    public static class Erroneous extends Tree {

	public Erroneous() {
	    this.tag = ERRONEOUS;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * The tag passed in names the operator and args holds the operands, so one class covers
     * operators with any number of operands. operator starts null.
     */
    public static class Operation extends Tree {
	public List<Tree> args;
	public Symbol operator;

	public Operation(int tag, List<Tree> args) {
	    this.tag = tag;
	    this.args = args;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * tag is a binary operator's tag plus ASGOFFSET, as set out in the constants. operator starts
     * null, as in Operation.
     */
    public static class Assignop extends Tree {
	public Tree lhs;
	public Tree rhs;
	public Symbol operator;

	public Assignop(int tag, Tree lhs, Tree rhs) {
	    this.tag = tag;
	    this.lhs = lhs;
	    this.rhs = rhs;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * Its tag, 82, is the largest constant and lies above every compound-assignment tag, the
     * highest of which is 81.
     */
    public static class Assert extends Tree {
	public Tree cond;
	public Tree msg;

	public Assert(Tree cond, Tree msg) {
	    this.tag = ASSERT;
	    this.cond = cond;
	    this.msg = msg;
	}

	public <R> R visit(Visitor v, Object arg) {
	    return (R)v._case(this, arg);
	}
    }

    /**
     * A visitor: each node kind's case defaults to the case for Tree.
     */
    public static class Visitor<R, A> {
	/**
	 * Base case: it returns null, so any node kind whose overload is not overridden yields null.
	 * Overriding this one method gives every kind a shared default.
	 */
	public R _case(Tree that, A arg) {
	    return null;
	}

	/**
	 * Each kind-specific case casts to Tree to reach _case(Tree). Without the cast the call would
	 * resolve to this same overload and recurse forever.
	 */
	public R _case(TopLevel that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Import that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(ClassDef that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(MethodDef that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(VarDef that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Block that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(DoLoop that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(WhileLoop that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(ForLoop that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Labelled that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Switch that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Case that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Synchronized that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Try that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Catch that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Conditional that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Exec that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Break that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Continue that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Return that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Throw that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Apply that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(NewClass that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(NewArray that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Assign that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeCast that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeTest that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Indexed that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Select that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Ident that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Literal that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeIdent that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeArray that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeApply that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(TypeParameter that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Erroneous that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Operation that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Assignop that, A arg) {
	    return _case((Tree)that, arg);
	}
	public R _case(Assert that, A arg) {
	    return _case((Tree)that, arg);
	}
    }

    /**
     * Makes trees.
     */
    public interface Factory {
	/**
	 * TreeMaker implements each method. Methods that return a specific class let callers set
	 * fields such as sym without a cast; the rest return plain Tree.
	 */
	TopLevel TopLevel(Tree pid, List<Tree> defs);
	Tree Import(Tree qualid);
	ClassDef ClassDef(int flags, Name name, List<Tree> typarams, Tree extending, List<Tree> implementing, List<Tree> defs);
	MethodDef MethodDef(int flags, Name name, Tree restype, List<Tree> typarams, List<Tree> params, List<Tree> thrown, Block body);
	VarDef VarDef(int flags, Name name, Tree vartype, Tree init);
	Block Block(int flags, List<Tree> stats);
	Tree DoLoop(Tree body, Tree cond);
	Tree WhileLoop(Tree cond, Tree body);
	Tree ForLoop(List<Tree> init, Tree cond, List<Tree> step, Tree body);
	Tree Labelled(Name label, Tree body);
	Tree Switch(Tree selector, List<Tree> cases);
	Tree Case(Tree pat, List<Tree> stats);
	Tree Synchronized(Tree lock, Tree body);
	Tree Try(Tree body, List<? extends Tree> catchers, Tree finalizer);
	Tree Catch(VarDef param, Tree body);
	Tree Conditional(int tag, Tree cond, Tree thenpart, Tree elsepart);
	Tree Exec(Tree expr);
	Tree Break(Name label);
	Tree Continue(Name label);
	Tree Return(Tree expr);
	Tree Throw(Tree expr);
	Tree Apply(Tree meth, List<Tree> args);
	NewClass NewClass(Tree encl, Tree clazz, List<Tree> args, ClassDef def);
	Tree NewArray(Tree elemtype, List<Tree> dims, List<Tree> elems);
	Tree Assign(Tree lhs, Tree rhs);
	Tree TypeCast(Tree clazz, Tree expr);
	Tree TypeTest(Tree expr, Tree clazz);
	Tree Indexed(Tree indexed, Tree index);
	Select Select(Tree selected, Name name);
	Ident Ident(Name name);
	Literal Literal(int typetag, Object value);
	Tree TypeIdent(int typetag);
	Tree TypeArray(Tree elemtype);
	Tree TypeApply(Tree clazz, List<Tree> arguments);
	Tree TypeParameter(Name name, Tree extBound, Tree implBound);
	Tree Erroneous();
	Operation Operation(int tag, List<Tree> args);
	Assignop Assignop(int tag, Tree lhs, Tree rhs);
	Tree Assert(Tree cond, Tree msg);
    }
}
