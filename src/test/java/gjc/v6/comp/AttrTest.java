/*
 * Unit tests for Attr. Each test parses one unit named T.java and attributes it with a JPSymtab
 * built on a ClassReader over null. collect walks the tree and stores, under each method's name,
 * the expression of its return statement in marked. sym and the assertions use it to reach the
 * symbol or type Attr attached there. Errors go to a Log that writes into errors, which serves
 * both as the assertion message and as the text the error test compares.
 */
package gjc.v6.comp;

import static org.junit.Assert.*;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Kinds;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.jp.JPSymtab;
import gjc.v6.parser.Parser;
import gjc.v6.tree.Tree;
import gjc.v6.util.List;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

public class AttrTest {
    /**
     * Collects the log's error text; JUnit makes a new instance per test, so it starts empty.
     */
    final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    final Log log = new Log(new PrintStream(errors, true));
    /**
     * Kept so that tests can compare against its types and look classes up through its reader
     * after attribution.
     */
    final JPSymtab syms = new JPSymtab(new ClassReader(null));
    /** the expression each method returns, by method name */
    final HashMap<String, Tree> marked = new HashMap<String, Tree>();

    boolean attribute(String src) {
	Tree.TopLevel u = Parser.parse(Name.fromString("T.java"), src, log);
	// The tree is collected even when attribution fails, and Attr's result is returned.
	boolean ok = new Attr(syms, log).attribute(List.make(u));
	collect(u, src);
	return ok;
    }

    void collect(Tree t, String src) {
	// The visitor goes down only through the unit, class members and the statements of a method
	// body, passing the method name down as its argument.
	t.visit(new Tree.Visitor<Void, String>() {
	    public Void _case(Tree.ClassDef c, String s) {
		for (Tree d : c.defs)
		    d.visit(this, s);
		return null;
	    }
	    public Void _case(Tree.MethodDef m, String s) {
		// Methods without a body have nothing to record.
		if (m.body != null)
		    for (Tree st : m.body.stats)
			st.visit(this, m.name.toString());
		return null;
	    }
	    public Void _case(Tree.Return r, String s) {
		// A later return under the same method name replaces the earlier one.
		marked.put(s, r.expr);
		return null;
	    }
	    public Void _case(Tree.TopLevel u, String s) {
		for (Tree d : u.defs)
		    d.visit(this, s);
		return null;
	    }
	}, "");
    }

    Symbol sym(String method) {
	Tree t = marked.get(method);
	// For a call, the symbol is that of the method expression; otherwise it is that of the
	// expression itself.
	return t.tag == Tree.APPLY ? gjc.v6.tree.TreeInfo.symbol(((Tree.Apply)t).meth) : gjc.v6.tree.TreeInfo.symbol(t);
    }

    @Test
    public void namesResolveLocalsFirstThenMembersInheritedAndOuter() {
	assertTrue(errors.toString(), attribute(
	    "class Base { int inherited = 1; }\n"
	    + "class T extends Base { int x; static int s;\n"
	    + "  int local() { int x = 2; return x; }\n"
	    + "  int field() { return x; }\n"
	    + "  int param(int x) { return x; }\n"
	    + "  int inherited() { return inherited; }\n"
	    + "  class Inner { int x; int inner() { return x; } int outer() { return s; } }\n"
	    + "}\n"));
	// Local x and parameter x belong to their methods, field x to T and inherited to Base; Inner's
	// own x hides T's, while s is found in the enclosing T.
	assertEquals(Kinds.MTH, sym("local").owner.kind);
	assertEquals("T", sym("field").owner.name.toString());
	assertEquals(Kinds.MTH, sym("param").owner.kind);
	assertEquals("Base", sym("inherited").owner.name.toString());
	assertEquals("Inner", sym("inner").owner.name.toString());
	assertEquals("T", sym("outer").owner.name.toString());
    }

    @Test
    public void overloadsChooseTheMostSpecificApplicableMethod() {
	assertTrue(errors.toString(), attribute(
	    "class T { String f(int i) { return \"int\"; } String f(long l) { return \"long\"; }\n"
	    + "  String f(Object o) { return \"object\"; } String f(String s) { return \"string\"; }\n"
	    + "  Object c() { return f('c'); } Object l() { return f(1L); } Object s() { return f(\"s\"); }\n"
	    + "  Object n() { return f(new Integer(1)); } Object sup() { return toString(); } }\n"));
	// Method types print as (parameters)result. 'c' widens to int, the most specific of int, long
	// and Object; an Integer argument picks f(Object).
	assertEquals("(int)java.lang.String", sym("c").type.toString());
	assertEquals("(long)java.lang.String", sym("l").type.toString());
	assertEquals("(java.lang.String)java.lang.String", sym("s").type.toString());
	assertEquals("(java.lang.Object)java.lang.String", sym("n").type.toString());
	// An unqualified toString() resolves to Object's method through the superclass.
	assertEquals("java.lang.Object", sym("sup").owner.toString());
    }

    @Test
    public void expressionsGetTheTypesTheTranslationReads() {
	assertTrue(errors.toString(), attribute(
	    "import java.util.*;\n"
	    + "class T { static final int K = 4 * 2 - 4; static final String S = \"k\" + K; final long L = 1L << 40;\n"
	    + "  Object o; Object eq() { return o == o; }\n"
	    + "  Object str() { return \"a\" + 1; } Object mixed() { return 1 + 2.0f; }\n"
	    + "  Object get(List<String> l) { return l.get(0).length(); }\n"
	    + "  Object it(Map<String, List<Integer>> m) { return m.get(\"\").iterator().next(); }\n"
	    + "  Object arr(int[][] a) { return a[0]; } Object len(int[] a) { return a.length; }\n"
	    + "  Object nul() { return null; } Object self() { return this; } Object cls() { return T.class; } }\n"));
	// == gives boolean while its operands keep the type Object.
	assertEquals(Type.booleanType, marked.get("eq").type);
	assertSame(syms.objectType, ((Tree.Operation)marked.get("eq")).args.head.type);
	assertSame(syms.stringType, marked.get("str").type);
	assertSame(Type.floatType, marked.get("mixed").type);
	assertSame(Type.intType, marked.get("get").type);
	// Type arguments flow through calls: get on Map<String, List<Integer>> gives List<Integer>,
	// whose iterator yields Integer.
	assertEquals("java.lang.Integer", marked.get("it").type.toString());
	assertEquals("int[]", marked.get("arr").type.toString());
	assertSame(Type.intType, marked.get("len").type);
	assertSame(syms.nullConst, sym("nul"));
	assertEquals(Kinds.VAR, sym("self").kind);
	assertSame(syms.classType, marked.get("cls").type);
	Symbol.ClassSymbol t = syms.reader.findClass(Name.fromString("T"));
	// Constants are folded: 4*2-4 gives 4, "k"+K gives k4, and the instance final L also gets
	// 1L<<40.
	assertEquals(4, ((Symbol.VarSymbol)t.members().lookup(Name.fromString("K")).sym).constValue);
	assertEquals("k4", ((Symbol.VarSymbol)t.members().lookup(Name.fromString("S")).sym).constValue);
	assertEquals(1L << 40, ((Symbol.VarSymbol)t.members().lookup(Name.fromString("L")).sym).constValue);
    }

    @Test
    public void unresolvableNamesAreErrorsWithTheirLine() {
	assertFalse(attribute("class T {\n  Missing m;\n  int f() { return y; }\n  void g() { f(1); new T().h(); }\n}\n"));
	assertEquals("T.java:2: cannot find symbol: class Missing\nT.java:3: cannot find symbol: variable y\n"
		     + "T.java:4: cannot find symbol: method f(int) in T\nT.java:4: cannot find symbol: method h() in T\n",
		     errors.toString().replace("\r", ""));
    }
}
