/*
 * Tests the transport code in two ways. The first is JPC with setLocal on programs that marshal,
 * unmarshal and deep-clone objects. The second is the RetroTransport task, which writes .h files
 * of transport members for compiled classes. Sources are written to temporary directories and
 * compiled against RemoteTest.runtime(). They are then checked either by running them through
 * TaskTest.run or by reading the generated .h text.
 */
package gjc.ant;

import static gjc.ant.RemoteTest.read;
import static gjc.ant.RemoteTest.runtime;
import static gjc.ant.TaskTest.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Transport code: jpc with local, and retrotransport over compiled classes.
 */
public class TransportTest {
    @Test
    public void theExampleGraphSurvivesMarshallingAndDeepCloning() throws Exception {
	File out = dir("classes");
	JPC t = task(new JPC(), new File("example/transport"), out, runtime().getPath());
	t.setLocal(true);
	execute(t);
	// The values part is the same on all three lines; only the cache field differs, 42 in the
	// original and -1 with restored true after unmarshalling or deep cloning.
	String values = "shape 3 true 1 x 3 4 5 6.5 7.25 node 3.0 9 back true cache ";
	assertEquals("original     " + values + "42 restored false\n"
		     + "unmarshalled " + values + "-1 restored true, new objects true\n"
		     + "deep clone   " + values + "-1 restored true, new objects true\n221 bytes, 5 references\n",
		     run(out, "graph.Main", runtime().getPath()));
    }

    static void retrotransport(File base, File dest, String classpath) {
	// Only classes directly in package t are selected, and the .h files go to dest.
	RetroTransport t = rmic(new RetroTransport(), base, "t/*.class", classpath);
	t.setDestdir(dest);
	t.execute();
    }

    @Test
    public void membersFollowTheFieldsSuperclassTransientRestoreAndPatchable() throws Exception {
	File src = dir("src"), classes = dir("classes"), h = dir("h");
	// Base is not Transportable itself but still gets members, including a call to its private
	// restore hook after the fields are read.
	write(src, "t/Base.java", "package t;\npublic class Base {\n  protected Object ref;\n  private void restoreAfterUnmarshal() { }\n}\n");
	// Sub holds a char, a long array, a String and a transient int, above a superclass with a
	// reference field.
	write(src, "t/Sub.java", "package t;\npublic class Sub extends Base implements uka.transport.Transportable {\n"
	      + "  char c; long[] longs; String s; transient int t;\n"
	      + "  public Sub(uka.transport.UnmarshalStream in, int id) { }\n"
	      + "  public void marshal(uka.transport.MarshalStream s) { }\n"
	      + "  public Object deepClone(uka.transport.DeepClone h) { return this; }\n}\n");
	// Leaf is Immutable, so its .h only delegates marshal and the unmarshalling constructor to
	// Sub.
	write(src, "t/Leaf.java", "package t;\npublic class Leaf extends Sub implements uka.lang.Immutable {\n  Leaf() { super(null, 0); }\n}\n");
	write(src, "t/Doc.java", "package t;\npublic class Doc extends Base {\n  String title;\n  Doc(String t) { title = t; }\n}\n");
	// Walk writes its own descendReferences, so none is generated for it.
	write(src, "t/Walk.java", "package t;\npublic class Walk implements uka.patch.Patchable {\n  Walk w;\n"
	      + "  public void descendReferences(uka.patch.ReferenceConsumer c) { }\n}\n");
	JPC t = task(new JPC(), src, classes, runtime().getPath());
	t.setBootstrap(true);
	execute(t);
	// Retrotransport reads the compiled classes ahead of the runtime.
	String cp = classes + File.pathSeparator + runtime();
	retrotransport(classes, h, cp);
	String base = read(h, "t/Base.h"), sub = read(h, "t/Sub.h"), leaf = read(h, "t/Leaf.h"), walk = read(h, "t/Walk.h");
	// Unmarshalling calls super(), registers the object under its id, reads ref, and only then
	// calls restoreAfterUnmarshal.
	assertTrue(base.contains("    super();\n    _stream.register(this, _id);\n    this.ref = (java.lang.Object)_stream.readObject();\n"
				 + "    this.restoreAfterUnmarshal();\n}"));
	assertTrue(base.contains("public void descendReferences(uka.patch.ReferenceConsumer _consumer) {\n    _consumer.consume(this.ref);"));
	// A char is written as a primitive, an array with writeObject, and a String with
	// writeAnonymous.
	assertTrue(sub.contains("    _stream.writeChar(this.c);\n    _stream.writeObject(this.longs);\n"
				+ "    _stream.writeAnonymous(this.s);\n}"));
	// Deep cloning copies the array and resets the transient int to 0; unmarshalling neither reads
	// t nor calls Base's hook a second time.
	assertTrue(sub.contains("    this.longs = (long[])_helper.doDeepClone(this.longs);\n    this.t = 0;\n}"));
	assertFalse(sub.contains("restoreAfterUnmarshal") || sub.contains("this.t = _stream"));
	assertTrue(leaf.contains("    super.marshal(_stream);\n}") && leaf.contains("    super(_stream, _id);\n}"));
	String doc = read(h, "t/Doc.h");
	// Doc extends Base without declaring transport members, and each of its generated members
	// first delegates to Base's.
	assertTrue(doc.contains("    super.marshal(_stream);\n") && doc.contains("    super(_stream, _id);\n    this.title =")
		   && doc.contains("    super.deepCloneReferences(_helper);\n") && doc.contains("    super.descendReferences(_consumer);\n"));
	assertFalse(leaf.contains("deepClone") || leaf.contains("descendReferences"));
	assertFalse(walk.contains("descendReferences"));
	long stamp = new File(h, "t/Sub.h").lastModified();
	// A rerun on unchanged classes must leave Sub.h untouched, and the sleep makes any rewrite
	// visible in its time.
	Thread.sleep(1100);
	retrotransport(classes, h, cp);
	assertEquals(stamp, new File(h, "t/Sub.h").lastModified());
    }

    @Test
    public void aFinalFieldWithAnInitializerIsLeftToIt() throws Exception {
	File src = dir("src"), out = dir("classes");
	// Box has a final int and a final array, both with initializers, a final String set by the
	// constructor, and a plain int.
	write(src, "b/Box.java", "package b;\npublic class Box {\n  final int limit = 5;\n  final int[] slots = new int[2];\n"
	      + "  final String code;\n  int n;\n  public Box(String code) { this.code = code; }\n"
	      + "  public String toString() { return limit + \" \" + code + \" \" + n + \" \" + slots.length; }\n"
	      + "  public static void main(String[] a) throws Exception {\n    Box b = new Box(\"k\");\n    b.n = 3;\n"
	      + "    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();\n"
	      + "    uka.transport.MarshalStream out = new uka.transport.MarshalStream(bytes);\n    out.writeObject(b);\n    out.flush();\n"
	      + "    System.out.println(new uka.transport.UnmarshalStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject()"
	      + " + \" / \" + new uka.transport.DeepClone().doDeepClone(b));\n  }\n}\n");
	JPC t = task(new JPC(), src, out, runtime().getPath());
	t.setLocal(true);
	execute(t);
	// Both copies print limit 5, code k, n 3 and two slots, the same as the object they came from.
	assertEquals("5 k 3 2 / 5 k 3 2\n", run(out, "b.Box", runtime().getPath()));
    }
}
