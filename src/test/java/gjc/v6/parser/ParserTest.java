/*
 * Tests the parser by printing what it builds: a source is parsed and printed with toString, and
 * reparsing that print must give the same text. One test compiles the printed All.java resource
 * with the system javac. The others check the jp synchronized and at forms, that printing keeps
 * each statement on its source line, and that syntax errors are logged as file:line: message. The
 * three-argument parse gives null for a source with a syntax error.
 */
package gjc.v6.parser;

import static org.junit.Assert.*;

import gjc.v6.code.Flags;
import gjc.v6.tree.Tree;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Scanner;

import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

public class ParserTest {
    static Tree.TopLevel parse(String file, String text, Log log) {
	return Parser.parse(Name.fromString(file), text, log);
    }

    /**
     * Errors go to standard error, and a null result fails the test at once.
     */
    static Tree.TopLevel parse(String text) {
	Tree.TopLevel t = parse("T.java", text, new Log(System.err));
	assertNotNull(t);
	return t;
    }

    @Test
    public void everyFormPrintsAsJavaThatJavacCompilesAndParsesBackTheSame() throws Exception {
	// The "\\A" delimiter makes next() return the whole resource as one token.
	String src = new Scanner(getClass().getResourceAsStream("All.java"), "UTF-8").useDelimiter("\\A").next();
	String printed = parse(src).toString();
	// Printing must be a fixed point: reparsing the printed text prints it unchanged.
	assertEquals(printed, parse(printed).toString());
	JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
	// Serves the printed text as an in-memory source; its path ends in All.java because javac
	// requires the public class All to be in a file of that name.
	SimpleJavaFileObject file = new SimpleJavaFileObject(URI.create("string:///parsed/All.java"), SimpleJavaFileObject.Kind.SOURCE) {
	    public CharSequence getCharContent(boolean ignore) {
		return printed;
	    }
	};
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	java.io.File out = java.nio.file.Files.createTempDirectory("parsed").toFile();
	boolean ok = javac.getTask(new java.io.PrintWriter(err), null, null, Arrays.asList("-d", out.getPath(), "-nowarn"),
		null, Arrays.asList(file)).call();
	// On failure, the message shows javac's diagnostics followed by the printed source.
	assertTrue(err.toString() + printed, ok);
	// The minimum int stays one literal, chained shifts print without parentheses, and the
	// redundant parentheses around the operands of == are dropped.
	assertTrue(printed.contains("static final int L = -2147483648;"));
	assertTrue(printed.contains("x = x << 2 >> 1 >>> 3;"));
	assertTrue(printed.contains("y = a < b == b > a;"));
    }

    @Test
    public void jpFormsFillAtAndBlockFlagsAndSurviveAPrint() {
	String src = "class Jp { int at, shared; void m(Object lock, int n) {"
	    + " Object p = new Object() { } at (n % 3).hashCode(); synchronized collective (lock) { at++; }"
	    + " synchronized exclusive (lock) { } synchronized shared (lock) { } synchronized (lock) { int collective = at; } } }";
	for (Tree.TopLevel t = parse(src), u = null; u == null; u = t, t = parse(t.toString())) {
	    // at and shared are declared as fields, so these words remain usable as names; the method
	    // is the third member, after the two field definitions.
	    Tree.MethodDef m = (Tree.MethodDef)((Tree.ClassDef)t.defs.head).defs.tail.tail.head;
	    Tree.NewClass nc = (Tree.NewClass)((Tree.VarDef)m.body.stats.head).init;
	    assertNotNull(nc.def);
	    // The at clause after the anonymous class body is a whole expression: a hashCode call on
	    // the parenthesised n % 3.
	    assertEquals(Tree.APPLY, nc.at.tag);
	    assertEquals(Tree.MOD, ((Tree.Select)((Tree.Apply)nc.at).meth).selected.tag);
	    // Only the block's flag tells collective, exclusive and shared apart; plain synchronized
	    // sets none, even though its block declares a variable named collective.
	    int[] flags = { Flags.COLLECTIVE, Flags.EXCLUSIVE, Flags.SHARED, 0 };
	    int k = 0;
	    for (Tree s : m.body.stats.tail)
		assertEquals(flags[k++], ((Tree.Block)((Tree.Synchronized)s).body).flags);
	}
    }

    @Test
    public void aUnitPrintsEachStatementAndMemberOnItsSourceLine() {
	String src = "package p;\n\nclass L {\n    int f;\n\n    void m(int x) {\n\n        if (x > 0) {\n            x--;\n"
	    + "        } else\n\n            x++;\n        while (x > 0)\n            x--;\n        for (; ; ) {\n\n            break;\n"
	    + "        }\n        out: while (true) {\n\n            break out;\n        }\n    }\n}\n";
	// A limit of -1 keeps trailing empty strings, so the final newline and every blank line count
	// toward the length.
	String[] printed = parse(src).toString().split("\n", -1), lines = src.split("\n", -1);
	assertEquals(lines.length, printed.length);
	for (int i = 0; i < lines.length; i++)
	    assertEquals("line " + (i + 1), lines[i].trim(), printed[i].trim());
    }

    @Test
    public void syntaxErrorsAreReportedWithFileAndLine() {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Log log = new Log(new PrintStream(out, true));
	assertNull(parse("src/Bad.java", "class Bad {\n void m() {\n  int x = 1\n  x++;\n }\n}\n", log));
	assertNull(parse("src/Worse.java", "class W {\n void m() {\n  1 + 2;\n }\n}\n", log));
	assertNull(parse("src/Str.java", "class S {\n String s = \"open\n;}\n", log));
	// Each rejected file logs exactly one error.
	assertEquals(3, log.nerrors);
	// Carriage returns are removed, so the comparison holds whatever line separator the platform
	// uses.
	assertEquals("src/Bad.java:3: ';' expected\nsrc/Worse.java:3: not a statement\n"
		     + "src/Str.java:2: unclosed string literal\n", out.toString().replace("\r", ""));
    }
}
