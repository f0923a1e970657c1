/*
 * Writes syntax trees back out as Java source text on a PrintStream, with print(Tree, int)
 * dispatching on the tree tag and calling itself for each child. Parentheses come from
 * precedences: each expression compares its own precedence with the one its context passes down,
 * through open and close. Indentation lives in lmargin, which is raised around blocks, class
 * bodies and switch cases. While a compilation unit is printed, the line counter lets printStat
 * place statements on their source lines. enclClassName is set around each class body so that
 * constructors print under their class's name.
 */
package gjc.v6.tree;

import gjc.v6.code.Flags;
import gjc.v6.tree.Tree.*;
import gjc.v6.util.List;
import gjc.v6.util.Name;
import gjc.v6.util.Names;
import gjc.v6.util.Position;

import java.io.PrintStream;

/**
 * Prints trees as Java source; a jp "at" clause is printed after its allocation.
 */
public class Pretty implements Flags {
    private final PrintStream out;
    /**
     * Number of spaces written after each line break; raised by 4 inside blocks, class bodies and
     * case groups.
     */
    private int lmargin = 0;
    /** the line printed, counted from 1 while a unit is printed; 0 otherwise */
    private int line = 0;
    /** the name of the class whose members are printed, for constructors */
    private Name enclClassName = Names.empty;

    /**
     * Higher numbers bind tighter; binary operators take 4 to 13 from opPrecs, which lies between
     * COND_PREC and PREFIX_PREC.
     */
    static final int ASSIGN_PREC = 1, ASSIGNOP_PREC = 2, COND_PREC = 3, ORD_PREC = 10, PREFIX_PREC = 14,
	POSTFIX_PREC = 15;
    /**
     * Indexed by tag - Tree.POS: the first eight entries are the unary operators, and the rest are
     * the binary ones in the order opPrecs uses, so opNames[15], '<', pairs with opPrecs[7], 10.
     */
    private static final String[] opNames = { "+", "-", "!", "~", "++", "--", "++", "--", "||", "&&",
	"|", "^", "&", "==", "!=", "<", ">", "<=", ">=", "<<", ">>", ">>>", "+", "-", "*", "/", "%" };
    private static final int[] opPrecs = { 4, 5, 6, 7, 8, 9, 9, 10, 10, 10, 10, 11, 11, 11, 12, 12, 13, 13, 13 };
    /**
     * Indexed by a TypeIdent's typetag; entry 0 is null.
     */
    private static final String[] typeNames = { null, "byte", "char", "short", "int", "long", "float",
	"double", "boolean", "void" };

    public Pretty(PrintStream out) {
	this.out = out;
    }

    /**
     * Compound assignment tags are mapped onto this table by first subtracting Tree.ASGOFFSET, as
     * the default case of print does.
     */
    public static String operatorName(int tag) {
	return opNames[tag - Tree.POS];
    }

    /** the precedence of a binary operator */
    public static int precedence(int tag) {
	return opPrecs[tag - Tree.OR];
    }

    private void print(Object s) {
	out.print(s);
    }

    private void newline() {
	out.println();
	// Counts the line only while a unit is printed; the new line is then indented to lmargin.
	if (line > 0)
	    line++;
	for (int i = 0; i < lmargin; i++)
	    out.print(' ');
    }

    /**
     * prints a statement or member; while a unit is printed, on the line of its position where
     * that line lies ahead
     */
    public void printStat(Tree t) {
	if (line > 0 && line < Position.line(t.pos)) {
	    for (; line < Position.line(t.pos) - 1; line++)
		out.println();
	    newline();
	}
	print(t, 0);
	// The VARDEF case writes no semicolon because the for header reuses it, so statements and
	// fields get theirs here.
	if (t.tag == Tree.VARDEF)
	    print(";");
    }

    public void printStats(List<? extends Tree> ts) {
	for (List<? extends Tree> l = ts; l.nonEmpty(); l = l.tail) {
	    newline();
	    printStat(l.head);
	}
    }

    public void printExprs(List<? extends Tree> ts) {
	for (List<? extends Tree> l = ts; l.nonEmpty(); l = l.tail) {
	    if (l != ts)
		print(", ");
	    print(l.head, 0);
	}
    }

    private void printFlags(int flags) {
	String s = TreeInfo.flagNames(flags);
	if (s.length() > 0)
	    print(s + " ");
    }

    private void printBlock(List<? extends Tree> stats) {
	print("{");
	lmargin += 4;
	printStats(stats);
	lmargin -= 4;
	newline();
	print("}");
    }

    private void printTypeParams(List<Tree> ts) {
	if (ts != null && ts.nonEmpty()) {
	    print("<");
	    printExprs(ts);
	    print(">");
	}
    }

    private void printClassBody(ClassDef c) {
	// Saved and restored so that a nested or anonymous class body names its own constructors, and
	// the outer name returns afterwards.
	Name prev = enclClassName;
	enclClassName = c.name;
	print("{");
	lmargin += 4;
	for (List<Tree> l = c.defs; l.nonEmpty(); l = l.tail) {
	    newline();
	    printStat(l.head);
	}
	lmargin -= 4;
	newline();
	print("}");
	enclClassName = prev;
    }

    private void printParenthesized(Tree t) {
	print("(");
	print(t, 0);
	print(")");
    }

    /** prints a tree, in parentheses if its operator binds less than prec */
    public void print(Tree t, int prec) {
	switch (t.tag) {
	case Tree.TOPLEVEL: {
	    TopLevel u = (TopLevel)t;
	    // Turns line tracking on for printStat; imports and classes in defs then go through
	    // printStat.
	    line = 1;
	    if (u.pid != null) {
		print("package ");
		print(u.pid, 0);
		print(";");
		newline();
	    }
	    for (List<Tree> l = u.defs; l.nonEmpty(); l = l.tail) {
		printStat(l.head);
		newline();
	    }
	    break;
	}
	case Tree.IMPORT:
	    print("import ");
	    print(((Import)t).qualid, 0);
	    print(";");
	    break;
	case Tree.CLASSDEF: {
	    ClassDef c = (ClassDef)t;
	    printFlags(c.flags);
	    // An interface lists its supertypes after extends, taking them from the implementing list.
	    boolean intf = (c.flags & INTERFACE) != 0;
	    print((intf ? "interface " : "class ") + c.name);
	    printTypeParams(c.typarams);
	    if (c.extending != null) {
		print(" extends ");
		print(c.extending, 0);
	    }
	    if (c.implementing.nonEmpty()) {
		print(intf ? " extends " : " implements ");
		printExprs(c.implementing);
	    }
	    print(" ");
	    printClassBody(c);
	    break;
	}
	case Tree.METHODDEF: {
	    MethodDef m = (MethodDef)t;
	    printFlags(m.flags);
	    printTypeParams(m.typarams);
	    if (m.typarams != null && m.typarams.nonEmpty())
		print(" ");
	    // A constructor prints the enclosing class's name in place of a result type and a name.
	    if (m.name == Names.init)
		print(enclClassName);
	    else {
		print(m.restype, 0);
		print(" " + m.name);
	    }
	    print("(");
	    printExprs(m.params);
	    print(")");
	    if (m.thrown.nonEmpty()) {
		print(" throws ");
		printExprs(m.thrown);
	    }
	    if (m.body != null) {
		print(" ");
		print(m.body, 0);
	    } else
		print(";");
	    break;
	}
	case Tree.VARDEF: {
	    VarDef v = (VarDef)t;
	    printFlags(v.flags);
	    print(v.vartype, 0);
	    print(" " + v.name);
	    if (v.init != null) {
		print(" = ");
		print(v.init, ASSIGN_PREC);
	    }
	    break;
	}
	case Tree.BLOCK:
	    // Only the STATIC flag is kept, so a block prints as 'static {' or as a bare '{'.
	    printFlags(((Block)t).flags & STATIC);
	    printBlock(((Block)t).stats);
	    break;
	case Tree.DOLOOP:
	    print("do ");
	    printStat(((DoLoop)t).body);
	    print(" while ");
	    printParenthesized(((DoLoop)t).cond);
	    print(";");
	    break;
	case Tree.WHILELOOP:
	    print("while ");
	    printParenthesized(((WhileLoop)t).cond);
	    print(" ");
	    printStat(((WhileLoop)t).body);
	    break;
	case Tree.FORLOOP: {
	    ForLoop f = (ForLoop)t;
	    print("for (");
	    for (List<Tree> l = f.init; l.nonEmpty(); l = l.tail) {
		if (l != f.init)
		    print(", ");
		// Declarations after the first share its type, so only their name and initializer are
		// printed; Exec wrappers are unwrapped so that no ';' lands inside the header.
		if (l.head.tag == Tree.VARDEF && l != f.init) {
		    VarDef v = (VarDef)l.head;
		    print(v.name);
		    if (v.init != null) {
			print(" = ");
			print(v.init, ASSIGN_PREC);
		    }
		} else
		    print(l.head.tag == Tree.EXEC ? ((Exec)l.head).expr : l.head, 0);
	    }
	    print("; ");
	    if (f.cond != null)
		print(f.cond, 0);
	    print("; ");
	    for (List<Tree> l = f.step; l.nonEmpty(); l = l.tail) {
		if (l != f.step)
		    print(", ");
		print(l.head.tag == Tree.EXEC ? ((Exec)l.head).expr : l.head, 0);
	    }
	    print(") ");
	    printStat(f.body);
	    break;
	}
	case Tree.LABELLED:
	    print(((Labelled)t).label + ": ");
	    printStat(((Labelled)t).body);
	    break;
	case Tree.SWITCH: {
	    print("switch ");
	    printParenthesized(((Switch)t).selector);
	    print(" {");
	    for (List<Tree> l = ((Switch)t).cases; l.nonEmpty(); l = l.tail) {
		Case c = (Case)l.head;
		newline();
		if (c.pat == null)
		    print("default:");
		else {
		    print("case ");
		    print(c.pat, 0);
		    print(":");
		}
		lmargin += 4;
		printStats(c.stats);
		lmargin -= 4;
	    }
	    newline();
	    print("}");
	    break;
	}
	case Tree.SYNCHRONIZED: {
	    Synchronized s = (Synchronized)t;
	    int flags = TreeInfo.flags(s.body);
	    // The first of COLLECTIVE, EXCLUSIVE and SHARED found on the body's flags is printed,
	    // checked in that order.
	    print("synchronized " + ((flags & COLLECTIVE) != 0 ? "collective " : (flags & EXCLUSIVE) != 0
		    ? "exclusive " : (flags & SHARED) != 0 ? "shared " : ""));
	    printParenthesized(s.lock);
	    print(" ");
	    printStat(s.body);
	    break;
	}
	case Tree.TRY: {
	    Try y = (Try)t;
	    print("try ");
	    printStat(y.body);
	    for (List<Tree> l = y.catchers; l.nonEmpty(); l = l.tail) {
		print(" catch (");
		print(((Catch)l.head).param, 0);
		print(") ");
		printStat(((Catch)l.head).body);
	    }
	    if (y.finalizer != null) {
		print(" finally ");
		printStat(y.finalizer);
	    }
	    break;
	}
	case Tree.CONDEXPR: {
	    Conditional c = (Conditional)t;
	    open(prec, COND_PREC);
	    // The condition gets COND_PREC + 1, so a nested conditional there is parenthesized, while
	    // each branch accepts one without parentheses, keeping the right-nested grouping.
	    print(c.cond, COND_PREC + 1);
	    print(" ? ");
	    print(c.thenpart, COND_PREC);
	    print(" : ");
	    print(c.elsepart, COND_PREC);
	    close(prec, COND_PREC);
	    break;
	}
	case Tree.CONDITIONAL: {
	    Conditional c = (Conditional)t;
	    print("if ");
	    printParenthesized(c.cond);
	    print(" ");
	    // Braces around an inner if that is the then-part keep the outer else bound to the outer
	    // if.
	    boolean dangling = c.elsepart != null && c.thenpart.tag == Tree.CONDITIONAL;
	    if (dangling)
		print("{ ");
	    printStat(c.thenpart);
	    if (dangling)
		print(" }");
	    if (c.elsepart != null) {
		print(" else ");
		printStat(c.elsepart);
	    }
	    break;
	}
	case Tree.EXEC:
	    print(((Exec)t).expr, 0);
	    print(";");
	    break;
	case Tree.BREAK:
	    print("break" + (((Break)t).label == null ? "" : " " + ((Break)t).label) + ";");
	    break;
	case Tree.CONTINUE:
	    print("continue" + (((Continue)t).label == null ? "" : " " + ((Continue)t).label) + ";");
	    break;
	case Tree.RETURN:
	    print("return");
	    if (((Return)t).expr != null) {
		print(" ");
		print(((Return)t).expr, 0);
	    }
	    print(";");
	    break;
	case Tree.THROW:
	    print("throw ");
	    print(((Throw)t).expr, 0);
	    print(";");
	    break;
	case Tree.ASSERT:
	    print("assert ");
	    print(((Assert)t).cond, 0);
	    if (((Assert)t).msg != null) {
		print(" : ");
		print(((Assert)t).msg, 0);
	    }
	    print(";");
	    break;
	case Tree.APPLY:
	    // The callee is printed at POSTFIX_PREC, so any lower-binding expression there gets
	    // parentheses.
	    print(((Apply)t).meth, POSTFIX_PREC);
	    print("(");
	    printExprs(((Apply)t).args);
	    print(")");
	    break;
	case Tree.NEWCLASS: {
	    NewClass n = (NewClass)t;
	    // With an at clause the allocation binds like a prefix operator, so as a receiver, printed
	    // at POSTFIX_PREC, the whole 'new ... at ...' is parenthesized; the at expression itself
	    // is also printed at PREFIX_PREC.
	    int own = n.at != null ? PREFIX_PREC : POSTFIX_PREC;
	    open(prec, own);
	    if (n.encl != null) {
		print(n.encl, POSTFIX_PREC);
		print(".");
	    }
	    print("new ");
	    print(n.clazz, 0);
	    print("(");
	    printExprs(n.args);
	    print(")");
	    if (n.def != null) {
		print(" ");
		printClassBody(n.def);
	    }
	    if (n.at != null) {
		print(" at ");
		print(n.at, PREFIX_PREC);
	    }
	    close(prec, own);
	    break;
	}
	case Tree.NEWARRAY: {
	    NewArray n = (NewArray)t;
	    if (n.elemtype != null) {
		Tree elem = n.elemtype;
		// Strips the array layers off the element type and counts them, so that dimension
		// expressions print before the empty brackets.
		int brackets = 0;
		for (; elem.tag == Tree.TYPEARRAY; brackets++)
		    elem = ((TypeArray)elem).elemtype;
		print("new ");
		print(elem, 0);
		for (List<Tree> l = n.dims; l.nonEmpty(); l = l.tail) {
		    print("[");
		    print(l.head, 0);
		    print("]");
		}
		// With no dimension expressions, one more '[]' is printed: an int element type with elems
		// 1 and 2 gives new int[]{1, 2}, while an int[] element type with the single dimension 3
		// gives new int[3][].
		for (int i = n.dims.isEmpty() ? -1 : 0; i < brackets; i++)
		    print("[]");
	    }
	    if (n.elems != null) {
		print("{");
		printExprs(n.elems);
		print("}");
	    }
	    break;
	}
	case Tree.ASSIGN:
	    open(prec, ASSIGN_PREC);
	    // The target gets ASSIGN_PREC + 1 and the value ASSIGN_PREC, so a = b = c prints without
	    // parentheses and assignment groups to the right.
	    print(((Assign)t).lhs, ASSIGN_PREC + 1);
	    print(" = ");
	    print(((Assign)t).rhs, ASSIGN_PREC);
	    close(prec, ASSIGN_PREC);
	    break;
	case Tree.TYPECAST:
	    open(prec, PREFIX_PREC);
	    print("(");
	    print(((TypeCast)t).clazz, 0);
	    print(")");
	    print(((TypeCast)t).expr, PREFIX_PREC);
	    close(prec, PREFIX_PREC);
	    break;
	case Tree.TYPETEST:
	    open(prec, ORD_PREC);
	    print(((TypeTest)t).expr, ORD_PREC);
	    print(" instanceof ");
	    // The type side is printed one level tighter, as the right operand of a binary operator
	    // would be.
	    print(((TypeTest)t).clazz, ORD_PREC + 1);
	    close(prec, ORD_PREC);
	    break;
	case Tree.INDEXED:
	    print(((Indexed)t).indexed, POSTFIX_PREC);
	    print("[");
	    if (((Indexed)t).index != null)
		print(((Indexed)t).index, 0);
	    print("]");
	    break;
	case Tree.SELECT:
	    print(((Select)t).selected, POSTFIX_PREC);
	    print("." + ((Select)t).name);
	    break;
	case Tree.IDENT:
	    print(((Ident)t).name);
	    break;
	case Tree.LITERAL:
	    printLiteral((Literal)t);
	    break;
	case Tree.TYPEIDENT:
	    print(typeNames[((TypeIdent)t).typetag]);
	    break;
	case Tree.TYPEARRAY:
	    print(((TypeArray)t).elemtype, 0);
	    print("[]");
	    break;
	case Tree.TYPEAPPLY:
	    print(((TypeApply)t).clazz, 0);
	    print("<");
	    printExprs(((TypeApply)t).arguments);
	    print(">");
	    break;
	case Tree.TYPEPARAMETER: {
	    TypeParameter p = (TypeParameter)t;
	    print(p.name);
	    if (p.extBound != null) {
		print(" extends ");
		print(p.extBound, 0);
	    }
	    if (p.implBound != null) {
		// A second bound follows an extends bound with ' & '; without an extends bound it is
		// printed as a super bound.
		print(p.extBound != null ? " & " : " super ");
		print(p.implBound, 0);
	    }
	    break;
	}
	case Tree.ERRONEOUS:
	    print("(ERROR)");
	    break;
	default:
	    // Tags POS to POSTDEC are unary, with POSTINC and POSTDEC printed after their operand; OR
	    // to MOD are binary; any other tag reaching here is a compound assignment.
	    if (t.tag >= Tree.POS && t.tag <= Tree.POSTDEC) {
		Tree arg = ((Operation)t).args.head;
		if (t.tag >= Tree.POSTINC) {
		    open(prec, POSTFIX_PREC);
		    print(arg, POSTFIX_PREC);
		    print(operatorName(t.tag));
		    close(prec, POSTFIX_PREC);
		} else {
		    open(prec, PREFIX_PREC);
		    print(operatorName(t.tag));
		    // keeps "- -x" and "- -1" from reading as a decrement
		    if (arg.tag >= Tree.POS && arg.tag <= Tree.PREDEC || arg.tag == Tree.LITERAL
			&& arg.toString().startsWith("-"))
			printParenthesized(arg);
		    else
			print(arg, PREFIX_PREC);
		    close(prec, PREFIX_PREC);
		}
	    } else if (t.tag >= Tree.OR && t.tag <= Tree.MOD) {
		// The left operand shares the operator's precedence and the right one is printed one
		// higher, so operators group to the left. For example, a - (b - c) keeps its parentheses,
		// since the inner minus at 12 sits in a context of 13, while (a - b) - c prints as a - b -
		// c.
		int own = precedence(t.tag);
		open(prec, own);
		print(((Operation)t).args.head, own);
		print(" " + operatorName(t.tag) + " ");
		print(((Operation)t).args.tail.head, own + 1);
		close(prec, own);
	    } else {
		open(prec, ASSIGNOP_PREC);
		print(((Assignop)t).lhs, ASSIGNOP_PREC + 1);
		// Subtracting ASGOFFSET turns the compound tag into its binary operator, so the plus form
		// prints '+='.
		print(" " + operatorName(t.tag - Tree.ASGOFFSET) + "= ");
		print(((Assignop)t).rhs, ASSIGNOP_PREC);
		close(prec, ASSIGNOP_PREC);
	    }
	}
    }

    private void open(int contextPrec, int ownPrec) {
	// Parentheses are written only when the expression binds looser than its context requires; a
	// context of 0 never adds them.
	if (ownPrec < contextPrec)
	    print("(");
    }

    private void close(int contextPrec, int ownPrec) {
	if (ownPrec < contextPrec)
	    print(")");
    }

    /**
     * Long, Float and Double get an L, F or D suffix so that the printed literal keeps its type
     * when scanned again; other values print through their toString.
     */
    private void printLiteral(Literal t) {
	Object v = t.value;
	if (v instanceof String)
	    print("\"" + quote(v.toString(), '"') + "\"");
	else if (v instanceof Character)
	    print("'" + quote(v.toString(), '\'') + "'");
	else if (v instanceof Long)
	    print(v + "L");
	else if (v instanceof Float)
	    print(v + "F");
	else if (v instanceof Double)
	    print(v + "D");
	else
	    print(v);
    }

    /** escapes the characters that can't stand in a literal as they are */
    public static String quote(String s, char delim) {
	StringBuilder b = new StringBuilder();
	for (char c : s.toCharArray()) {
	    switch (c) {
	    case '\n': b.append("\\n"); break;
	    case '\t': b.append("\\t"); break;
	    case '\b': b.append("\\b"); break;
	    case '\f': b.append("\\f"); break;
	    case '\r': b.append("\\r"); break;
	    case '\\': b.append("\\\\"); break;
	    default:
		if (c == delim)
		    b.append('\\').append(c);
		else if (c < ' ' || c > '~')
		    b.append(String.format("\\u%04x", (int)c));
		else
		    b.append(c);
	    }
	}
	return b.toString();
    }
}
