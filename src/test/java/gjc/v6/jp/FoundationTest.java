/*
 * Unit tests for the translator's building blocks: SourceGenerator macro scopes, MethodInfo's
 * exception and modifier handling, RemoteNames option parsing and its configuration check, Tools'
 * name and class queries, and TransCopy tree copying. Every test loads classes through one shared
 * ClassReader and the JPSymtab built on it, and tools() builds a Tools on that same table from the
 * options a test gives.
 */
package gjc.v6.jp;

import static org.junit.Assert.*;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.code.Type;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.Log;
import gjc.v6.util.Name;
import gjc.v6.util.Names;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FoundationTest {
    /**
     * Built with null; load(), field() and syms all go through this one reader, so the assertSame
     * checks compare symbols from the same source.
     */
    static final ClassReader reader = new ClassReader(null);
    static final JPSymtab syms = new JPSymtab(reader);

    /**
     * Each call makes a fresh TreeMaker and a RemoteNames read from the same options as the Tools.
     */
    static Tools tools(Hashtable<String, String> options) {
	return new Tools(options, syms, new TreeMaker(), new RemoteNames(options));
    }

    /**
     * Takes the binary name, so nested classes use '$', as in java.util.Map$Entry.
     */
    static Symbol.ClassSymbol load(String name) {
	return reader.loadClass(Name.fromString(name));
    }

    /**
     * The cast fails if the symbol found under that name is not a VarSymbol.
     */
    static Symbol.VarSymbol field(String clazz, String name) {
	return (Symbol.VarSymbol)load(clazz).members().lookup(Name.fromString(name)).sym;
    }

    @Test
    public void macrosExpandWithPreAndPostTextOnlyForNonEmptyValues() {
	SourceGenerator.Scope scope = new SourceGenerator.Scope();
	scope.setConst("rest", "y");
	scope.setConst("none", "");
	SourceGenerator.Scope inner = scope.createInner();
	inner.setConst("rest", "z");
	// Traced: "x@, (rest)@" gives "x, y" because rest is "y"; "x@, (none)@" drops the ", " because
	// none is empty, leaving "x"; "@@" yields a single "@".
	assertEquals("f(x, y) g(x) a@b", scope.eval("f(x@, (rest)@) g(x@, (none)@) a@@b"));
	// The inner scope's own rest shadows the outer "y", and the brackets around the name are kept
	// because "z" is not empty.
	assertEquals("[z]", inner.eval("@[(rest)]@"));
	try {
	    // A name that no scope defines raises InternalError, and its message names the macro.
	    scope.eval("@undefined@");
	    fail();
	} catch (InternalError e) {
	    assertTrue(e.getMessage().contains("undefined"));
	}
	SourceGenerator gen = new SourceGenerator();
	gen.indent(2);
	gen.append(scope, "a\nb");
	gen.append(scope, "@none@");
	// Each line gets the two-space indent and a newline; "@none@" expands to nothing and so adds
	// no line.
	assertEquals("  a\n  b\n", gen.toString());
    }

    @Test
    public void methodInfoNormalizesExceptionsAndModifiers() {
	// FileNotFoundException is a subclass of IOException, so the list holds one redundant entry.
	Type io = load("java.io.IOException").type, fnf = load("java.io.FileNotFoundException").type;
	Type.MethodType mt = new Type.MethodType(List.make(Type.intType, syms.stringType), Type.voidType,
		List.make(fnf.tsym, io.tsym, load("java.lang.IllegalStateException")));
	MethodInfo mi = new MethodInfo(syms, mt, true);
	// thrown drops FileNotFoundException, which IOException covers, and keeps the order of the
	// rest.
	assertEquals(List.make(io, load("java.lang.IllegalStateException").type), mi.thrown);
	// thrownimpl is thrown with syms.movedExceptionType added at the end.
	assertEquals(List.make(io, load("java.lang.IllegalStateException").type, syms.movedExceptionType), mi.thrownimpl);
	assertEquals(mi.thrownimpl, mi.thrownstub); // RemoteException is an IOException
	// thrownwrap keeps IOException as its only checked type, then the moved-exception, Error and
	// RuntimeException types; IllegalStateException, a RuntimeException, is not listed.
	assertEquals(new List<Type>(io, List.make(syms.movedExceptionType, syms.errorType, syms.runtimeExceptionType)), mi.thrownwrap);
	int flags = Flags.PRIVATE | Flags.SYNCHRONIZED | Flags.STATIC | Flags.ABSTRACT;
	// Handle methods become public static and lose private, synchronized and abstract; impl
	// methods become public and keep synchronized and abstract, but not static.
	assertEquals(Flags.PUBLIC | Flags.STATIC, MethodInfo.methodHandleModifiers(flags));
	assertEquals(Flags.PUBLIC | Flags.SYNCHRONIZED | Flags.ABSTRACT, MethodInfo.methodImplModifiers(flags));
	SourceGenerator.Scope scope = new SourceGenerator.Scope();
	mi.setName(Name.fromString("m"));
	mi.set(scope);
	// Parameters are named p0, p1 in order, after their qualified type names.
	assertEquals("int p0, java.lang.String p1", scope.get("params"));
	assertEquals("java.io.IOException, java.lang.IllegalStateException", scope.get("thrown"));
	// returnEarly expands to nothing for this void method.
	assertEquals("", scope.get("returnEarly"));
	// With parameters (int, String, long), basicSize must be 12, since 12 - 4 == 8.
	assertEquals(8, new MethodInfo.SortedParams(new MethodInfo(syms, new Type.MethodType(
		List.make(Type.intType, syms.stringType, Type.longType), Type.voidType, new List<Type>()))).basicSize - 4);
    }

    @Test
    public void remoteNamesReadOptionsAndCheckTheKarmiConfig() {
	Hashtable<String, String> options = new Hashtable<String, String>();
	options.put("-local", "-local");
	// The uppercase "TRUE" still reads as true.
	options.put("jp.with_transport", "TRUE");
	options.put("rmi.class.Remote", "java.rmi.Remote");
	RemoteNames names = new RemoteNames(options);
	assertTrue(names.local_only && names.jp_with_transport && !names.jp_bootstrap);
	assertSame(Name.fromString("java.rmi.Remote"), names.nameRemote);
	// Options that are not given, like the stub class name, leave their name null.
	assertNull(names.nameRemoteStub);
	// With jp.with_karmi unset, the check passes even though karmi.with_transport is not given.
	names.checkJPConfig();
	// Once jp.with_karmi is on, jp.with_transport must match karmi.with_transport, which reads as
	// false while unset, so the check throws ConfigurationException.
	options.put("jp.with_karmi", "true");
	try {
	    new RemoteNames(options).checkJPConfig();
	    fail();
	} catch (ConfigurationException e) {
	    assertTrue(e.getMessage().startsWith("jp_with_transport=true does not match karmi_with_transport=false"));
	}
	options.put("karmi.with_transport", "true");
	new RemoteNames(options).checkJPConfig();
    }

    @Test
    public void toolsNameAccessorsAndJudgeLoadedClasses() {
	Tools tools = tools(new Hashtable<String, String>());
	Symbol.VarSymbol in = field("java.lang.System", "in");
	// Accessor names join the owner's qualified name and the field name with '_', then add _get_,
	// _set_ or _inc_.
	assertEquals("java_lang_System_in_get_", tools.getMethod(in).toString());
	assertEquals("java_lang_System_in_set_", tools.setMethod(in).toString());
	assertEquals("java_lang_System_in_inc_", tools.incMethod(in).toString());
	// The binary '$' of a nested class becomes '.', and _class_impl is appended.
	assertSame(Name.fromString("java.util.Map.Entry_class_impl"), tools.getClassImpl(load("java.util.Map$Entry")));
	assertTrue(tools.isImmutable(Type.intType));
	assertTrue(tools.isImmutable(load("java.lang.Integer")));
	assertFalse(tools.isImmutable(load("java.util.ArrayList")));
	assertTrue(tools.isSerializable(load("java.util.ArrayList")));
	assertFalse(tools.isSerializable(load("java.lang.Object")));
	assertTrue(tools.isStaticFinal(in) && !tools.isLocal(in) && tools.isVariable(in));
	assertTrue(tools.isInterface(load("java.util.List")));
	Symbol.MethodSymbol m = tools.findMethod(load("java.lang.String"), Name.fromString("indexOf"),
		List.make(syms.stringType, Type.intType));
	assertEquals(Type.intType, ((Type.MethodType)m.type).restype);
	// findMethod is also reachable statically; no indexOf overload takes a lone long, so it yields
	// null.
	assertNull(Tools.findMethod(load("java.lang.String"), Name.fromString("indexOf"), List.make(Type.longType)));
	assertEquals("java.lang.String[]", new Type.ArrayType(syms.stringType, reader.arrayClass).toString());
	assertFalse(tools.isRemote(load("java.lang.String")));
	assertSame(load("java.lang.Object"), tools.getSuperClass(load("java.lang.Number")));
    }

    @Test
    public void transCopyMakesAnEqualTreeThatPrintsTheSame() {
	TreeMaker f = new TreeMaker();
	// The method mixes a compound assignment on an array element, nested operators, an if without
	// an else inside an if with one, and a string literal containing a quote.
	Tree.VarDef param = f.VarDef(0, Name.fromString("a"), f.TypeArray(f.TypeIdent(Type.INT)), null);
	Tree body = f.Block(0, List.<Tree>make(
		f.Exec(f.Assignop(Tree.PLUS + Tree.ASGOFFSET, f.Indexed(f.Ident(Name.fromString("a")), f.Literal(Type.INT, 0)),
			f.Operation(Tree.MUL, List.<Tree>make(f.Operation(Tree.PLUS, List.<Tree>make(f.Literal(Type.INT, 1),
				f.Literal(Type.INT, 2))), f.Operation(Tree.NEG, List.<Tree>make(f.Literal(Type.INT, -3))))))),
		f.Conditional(Tree.CONDITIONAL, f.Ident(Names._true),
			f.Conditional(Tree.CONDITIONAL, f.Ident(Names._false), f.Return(null), null),
			f.Throw(f.NewClass(null, f.Ident(Name.fromString("Error")), List.<Tree>make(f.Literal(Type.CLASS, "q\"")), null)))));
	Tree.ClassDef clazz = f.ClassDef(Flags.PUBLIC, Name.fromString("C"), new List<Tree>(), null, new List<Tree>(),
		List.<Tree>make(f.MethodDef(Flags.STATIC, Name.fromString("m"), f.TypeIdent(Type.VOID), new List<Tree>(),
			List.<Tree>make(param), new List<Tree>(), (Tree.Block)body)));
	// TransCopy gets the TreeMaker as its visit argument and must build new nodes, not return the
	// input tree.
	Tree copy = clazz.visit(new TransCopy(), f);
	assertNotSame(clazz, copy);
	assertEquals(clazz.toString(), copy.toString());
	// The expected print puts (1 + 2) in parentheses under *, writes -(-3) so it cannot read as
	// --3, braces the inner if so the else binds to the outer one, and escapes the quote.
	assertEquals("public class C {\n    static void m(int[] a) {\n        a[0] += (1 + 2) * -(-3);\n"
		+ "        if (true) { if (false) return; } else throw new Error(\"q\\\"\");\n    }\n}", copy.toString());
    }
}
