/*
 * Tests the KaRMI stub generator end to end. Each test compiles server classes with JPC and client
 * code with Gjc into a temporary directory, using the runtime from RemoteTest.runtime(). It then
 * runs KaRMIc over the compiled classes. The checks cover the generated files, the text of the
 * generated sources, or what a client prints when started through TaskTest.run. The first test
 * also checks that a second run leaves an up-to-date stub alone. The last test copies the runtime
 * without karmi.properties and expects the run to fail with a message.
 */
package gjc.ant;

import static gjc.ant.RemoteTest.read;
import static gjc.ant.RemoteTest.runtime;
import static gjc.ant.TaskTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.junit.Test;

/**
 * KaRMI stubs and skeletons made by the karmic task over the example's remote calculator.
 */
public class KarmiTest {
    @Test
    public void stubsOfTheRemoteImplementationsCarryCallsOfEveryKind() throws Exception {
	File out = dir("classes");
	// Server sources go through JPC and client sources through Gjc, server first, into the same
	// directory out.
	execute(task(new JPC(), new File("example/karmi/server"), out, runtime().getPath()));
	execute(task(new Gjc(), new File("example/karmi/client"), out, runtime().getPath()));
	// The pattern takes every compiled class, so the checks after it show that only the two _impl
	// classes get a stub and a skeleton.
	KaRMIc all = rmic(new KaRMIc(), out, "**/*.class", runtime().getPath());
	// A source base of out keeps the generated .java files beside the classes, where the
	// assertions below read them.
	all.setSourceBase(out);
	all.execute();
	// Two implementation classes times stub and skeleton give four pairs, and each pair needs both
	// a .class and a .java file.
	for (String c : new String[] { "Calc_instance_impl", "Calc_class_impl" })
	    for (String s : new String[] { "_KStub", "_KSkel" })
		assertTrue(new File(out, "calc/" + c + s + ".class").isFile() && new File(out, "calc/" + c + s + ".java").isFile());
	for (String c : new String[] { "Calc", "Calc_instance_intf", "Client" })
	    assertFalse(new File(out, "calc/" + c + "_KStub.class").exists());
	// The first output line is the class name of the client's remote reference, which shows the
	// client called through a stub.
	assertEquals("calc.Calc_instance_impl_KStub\n1 2 c 4 5 6.5 7.25 true\n4.5 a+b+c\ndeclared exception: negative -1\n"
		     + "check 7, calls 5\nafter reset 0\n", run(out, "calc.Client", runtime().getPath()));
	String stub = read(out, "calc/Calc_instance_impl_KStub.java"), skel = read(out, "calc/Calc_instance_impl_KSkel.java");
	// The 30-byte buffer is the sum of the primitive sizes: byte 1, short 2, char 2, int 4, long
	// 8, float 4, double 8, boolean 1.
	assertTrue(stub.contains("public java.lang.String mix(byte p0, short p1, char p2, int p3, long p4, float p5, double p6, boolean p7)"
				 + " throws java.rmi.RemoteException {\n        byte[] _basic = new byte[30];"));
	// Each put writes at the running offset 0, 1, 3, 5, 9, 17, 21 and 29, and the boolean is
	// stored as one byte, 1 or 0.
	assertTrue(stub.contains("_buffer.put(0, p0);\n        _buffer.putShort(1, p1);\n        _buffer.putChar(3, p2);\n"
				 + "        _buffer.putInt(5, p3);\n        _buffer.putLong(9, p4);\n        _buffer.putFloat(17, p5);\n"
				 + "        _buffer.putDouble(21, p6);\n        _buffer.put(29, (byte)(p7 ? 1 : 0));"));
	// Object parameters travel in an Object array, and a boxed Double result is cast back before
	// it is returned.
	assertTrue(stub.contains("Object[] _objects = { p0, p1 };") && stub.contains("return (Double)_result;"));
	// A declared exception other than RemoteException is rethrown under its own type when the
	// remote cause is an instance of it.
	assertTrue(stub.contains("public int check(int p0) throws java.io.IOException {")
		   && stub.contains("if (_cause instanceof java.io.IOException)\n                throw (java.io.IOException)_cause;"));
	assertTrue(skel.contains("return _impl.join((java.lang.String[])_objects[0], (java.lang.Object)_objects[1]);"));
	assertTrue(skel.contains("_impl.reset();\n            return null;"));
	long stamp = new File(out, "calc/Calc_instance_impl_KStub.class").lastModified();
	// Sleeping past one second makes any rewrite show in the modification time, even where file
	// times have one-second resolution.
	Thread.sleep(1100);
	KaRMIc again = rmic(new KaRMIc(), out, "**/*_impl.class", runtime().getPath());
	again.setSourceBase(out);
	again.execute();
	// An equal time shows that the second run left the up-to-date stub untouched.
	assertEquals(stamp, new File(out, "calc/Calc_instance_impl_KStub.class").lastModified());
    }

    @Test
    public void methodsWhoseNameAndParameterTypesRunTogetherKeepTheirOwnStubMethods() throws Exception {
	File server = dir("server"), client = dir("client"), out = dir("classes");
	// put(char) and putchar() spell the same letters when name and parameter type are run
	// together, so their stub methods must be kept apart.
	write(server, "c/Cells.java", "package c;\npublic class Cells implements jp.lang.Remote {\n"
	      + "  public String put(char c) { return \"put(char) \" + c; }\n  public String putchar() { return \"putchar()\"; }\n}\n");
	// The client gets its stub from RemoteStub.toStub, applied to the implementation that the
	// Cells handle returns.
	write(client, "c/Client.java", "package c;\npublic class Client {\n  public static void main(String[] a) throws Exception {\n"
	      + "    Cells_instance_intf s = (Cells_instance_intf)uka.karmi.rmi.server.RemoteStub.toStub((java.rmi.Remote)new Cells()._getImpl());\n"
	      + "    System.out.println(s.getClass().getName() + \": \" + s.put('x') + \", \" + s.putchar());\n  }\n}\n");
	execute(task(new JPC(), server, out, runtime().getPath()));
	execute(task(new Gjc(), client, out, runtime().getPath()));
	rmic(new KaRMIc(), out, "**/*_impl.class", runtime().getPath()).execute();
	// Each call answers with its own text, which shows that both reached their own implementation
	// method.
	assertEquals("c.Cells_instance_impl_KStub: put(char) x, putchar()\n", run(out, "c.Client", runtime().getPath()));
    }

    @Test
    public void withoutTheKarmiConfigurationTheRunFailsWithAMessage() throws Exception {
	File out = dir("classes"), bare = dir("jp");
	execute(task(new JPC(), new File("example/karmi/server"), out, runtime().getPath()));
	java.nio.file.Path from = runtime().toPath();
	// Copies every file of the runtime into bare under the same relative path, except
	// karmi.properties.
	for (java.nio.file.Path f : (Iterable<java.nio.file.Path>)java.nio.file.Files.walk(from)::iterator)
	    if (!f.toFile().isDirectory() && !f.endsWith("karmi.properties")) {
		java.nio.file.Path to = bare.toPath().resolve(from.relativize(f));
		to.getParent().toFile().mkdirs();
		java.nio.file.Files.copy(f, to);
	    }
	// The error text goes to standard error while the task throws only a BuildException, so
	// standard error is captured here and restored in finally.
	java.io.PrintStream err = System.err;
	java.io.ByteArrayOutputStream captured = new java.io.ByteArrayOutputStream();
	System.setErr(new java.io.PrintStream(captured, true));
	try {
	    rmic(new KaRMIc(), out, "**/*_impl.class", bare.getPath()).execute();
	    // Reached only if the run succeeds without the configuration.
	    fail();
	} catch (BuildException e) {
	    assertTrue(captured.toString(), captured.toString().contains("error: no KaRMI configuration"));
	} finally {
	    System.setErr(err);
	}
    }
}
