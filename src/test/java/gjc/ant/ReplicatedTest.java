/*
 * Tests JPC on classes that implement jp.lang.Replicated, against the runtime from
 * RemoteTest.runtime(). One test runs the bundled example program. Another reads the generated
 * sources to check three things: static members move into a singleton class implementation reached
 * through _myClassImpl, construction goes through __new, and outside references follow. The last
 * checks that synchronized exclusive, collective and shared evaluate their lock expression once.
 * It also checks that they refuse an object that is not replicated.
 */
package gjc.ant;

import static gjc.ant.RemoteTest.read;
import static gjc.ant.RemoteTest.runtime;
import static gjc.ant.TaskTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Replicated classes: the split into instance part and class implementation, and a program on
 * the runtime stand-in.
 */
public class ReplicatedTest {
    @Test
    public void theExampleReplicatedProgramRunsOnTheStandIn() throws Exception {
	File out = dir("classes");
	execute(task(new JPC(), new File("example/replicated"), out, runtime().getPath()));
	// The last two lines are the messages for a plain synchronized on a replicated object and for
	// a synchronization mode on an object that is not replicated.
	assertEquals("exclusive held by main: true\nshared read 5\n"
		     + "counter a=5 of 2, counter b=2 of 2, created 2 = 2, collective updates 1\nwoken with 42\n"
		     + "through Object 3\nplain: Replicated objects must be synchronized 'collective', 'exclusive' or 'shared'.'\n"
		     + "exclusive: 'collective', 'exclusive' or 'shared' synchronization is only defined on 'replicated' Objects.\n",
		     run(out, "counter.Main", runtime().getPath()));
    }

    @Test
    public void staticMembersMoveToTheClassImplementationAndReferencesFollow() throws Exception {
	File src = dir("src"), gen = dir("gen");
	// R keeps a private static counter, set to 1 by a static initializer, and reads it from a
	// constructor, a static method and instance methods.
	write(src, "q/R.java", "package q;\npublic class R implements jp.lang.Replicated {\n  private static int s;\n  int x;\n"
	      + "  R(int x) throws Exception { this.x = x + s; }\n  static int next() { return ++s; }\n"
	      + "  int both() { return x + next(); }\n  int plus(R o) { return x + o.x; }\n  static { s = 1; }\n}\n");
	// U creates replicas with the at placement form and tries a plain synchronized block on one of
	// them.
	write(src, "q/U.java", "package q;\npublic class U {\n  int use() throws Exception { return new R(2).both() + R.next(); }\n  static native int none();\n"
	      + "  public static void main(String[] a) throws Exception {\n    R r = new R(1) at 1;\n"
	      + "    try { synchronized (r) { System.out.println(\"plain not refused\"); } }\n"
	      + "    catch (IllegalMonitorStateException e) { System.out.println(\"refused\"); }\n"
	      + "    System.out.println(new U().use() + \" \" + r.plus(new R(2) at 1));\n  }\n}\n");
	File out = dir("classes");
	JPC t = task(new JPC(), src, out, runtime().getPath());
	t.setGeneratedJPPath(gen);
	execute(t);
	String r = read(gen, "q/R.java"), impl = read(gen, "q/R_class_impl.java"), u = read(gen, "q/U.java");
	assertTrue(r.contains("public class R extends jp.lang.ReplicatedObject implements jp.lang.Replicated {"));
	// The singleton comes from __getSingleton and is held in a static final field of R.
	assertTrue(r.contains("public static final R_class_impl _myClassImpl = R_class_impl.__getSingleton();"));
	assertTrue(r.contains("public static R __new(jp.lang.Node _node, int x) throws Exception {\n        return new R(x);"));
	// References to s and next() inside R go through q.R._myClassImpl.
	assertTrue(r.contains("this.x = x + q.R._myClassImpl.s;") && r.contains("return this.x + q.R._myClassImpl.next();"));
	assertFalse(r.contains("static int s") || r.contains("int next()") || r.contains("static {"));
	// next() becomes an instance method, with ++s turned into ++this.s.
	assertTrue(impl.contains("public int s;") && impl.contains("public int next() {\n        return ++this.s;"));
	// The static initializer's body moves into the class implementation.
	assertTrue(impl.contains("public static R_class_impl __getSingleton()") && impl.contains("this.s = 1;"));
	// In U the constructor call becomes R.__new with a null node, and the static call goes through
	// _myClassImpl.
	assertTrue(u, u.contains("return R.__new(null, 2).both() + R._myClassImpl.next();"));
	// Worked example: s starts at 1, so new R(1) has x=2. use builds new R(2) with x=3, both()
	// gives 3+2=5, then R.next() gives 3, for 8. The next new R(2) has x=2+3=5, so r.plus gives
	// 2+5=7.
	assertEquals("refused\n8 7\n", run(out, "q.U", runtime().getPath()));
    }

    @Test
    public void locksAreEvaluatedOnceAndInheritedStaticsAreReachedThroughTheirClass() throws Exception {
	File src = dir("src"), out = dir("classes");
	// P's static made is reached from subclass S through this.made and from main through the
	// instance x.
	write(src, "q/P.java", "package q;\npublic class P implements jp.lang.Replicated {\n  static int made = 3;\n  int v;\n}\n");
	write(src, "q/S.java", "package q;\npublic class S extends P {\n  int both() { return this.made + v; }\n}\n");
	// pick() counts how often a lock expression is evaluated.
	write(src, "q/M.java", "package q;\npublic class M {\n  static int picks;\n  static P one = new P();\n"
	      + "  static P pick() { picks++; return one; }\n  public static void main(String[] a) throws Exception {\n"
	      + "    S x = new S();\n    System.out.println(x.made + \" \" + x.both());\n"
	      + "    synchronized exclusive (pick()) { one.v = 4; }\n    synchronized collective (pick()) { one.v++; }\n"
	      + "    synchronized shared (one) { Object o = one; System.out.println(picks + \" \" + one.v + \" \" + (o == one)); }\n"
	      + "    Object p = \"not replicated\";\n    try { synchronized shared (p) { synchronized (M.class) { System.out.println(\"not refused\"); } } }\n"
	      + "    catch (IllegalMonitorStateException e) { System.out.println(\"refused\"); }\n  }\n}\n");
	execute(task(new JPC(), src, out, runtime().getPath()));
	// Worked example: made=3 and both() is 3+0. One exclusive and one collective block leave picks
	// at 2 and v at 4+1=5. The shared lock on a String is refused before the inner block runs.
	assertEquals("3 3\n2 5 true\nrefused\n", run(out, "q.M", runtime().getPath()));
    }
}
