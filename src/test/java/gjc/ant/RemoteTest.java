/*
 * Tests JPC on classes that implement jp.lang.Remote. The file also holds runtime() and read(),
 * which the other task tests import. runtime() compiles the stubs directory once per JVM with
 * bootstrap on and copies its property files beside the classes. Each test compiles against that
 * directory. It then either runs a program through TaskTest.run or reads the sources JPC wrote to
 * a generated path and checks their text.
 */
package gjc.ant;

import static gjc.ant.TaskTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * Remote classes: the generated parts, and a program that uses them on the runtime stand-in.
 */
public class RemoteTest {
    /**
     * The cached runtime class directory, null until the first successful build.
     */
    private static File runtime;

    /** the jp runtime stand-in, compiled as written once per run, with its properties */
    static synchronized File runtime() throws Exception {
	// The method is synchronized, so test classes calling it at the same moment still build the
	// runtime once. The field is set only after the build, so a failed build is tried again on the
	// next call.
	if (runtime == null) {
	    File out = dir("jp");
	    JPC t = task(new JPC(), new File("stubs"), out, null);
	    t.setBootstrap(true);
	    execute(t);
	    // The property files are copied beside the classes, so any classpath naming this directory
	    // carries them too; KarmiTest relies on this when it leaves karmi.properties out.
	    for (String p : new String[] { "jp.properties", "karmi.properties" })
		Files.copy(new File("stubs", p).toPath(), new File(out, p).toPath(), StandardCopyOption.REPLACE_EXISTING);
	    runtime = out;
	}
	return runtime;
    }

    static String read(File dir, String path) throws Exception {
	// Decoded as UTF-8, the encoding TaskTest.write uses.
	return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
    }

    @Test
    public void theExampleRemoteProgramRunsOnTheStandInWithAndWithoutKarmi() throws Exception {
	File karmi = dir("karmi");
	write(karmi, "jp.properties", "jp.with_karmi=true\n");
	// The first pass compiles against the runtime alone, and the second puts the directory with
	// jp.with_karmi=true ahead of it; both must produce the same program output.
	for (String classpath : new String[] { runtime().getPath(), karmi + File.pathSeparator + runtime() }) {
	    File out = dir("classes");
	    execute(task(new JPC(), new File("example/remote"), out, classpath));
	    assertEquals("balance 16 deposit 20\nhistory 4 7 of 4\nbea: 5 EUR, opened 2 = 2\n"
			 + "a == b false, a != b true, a == a true\nsavings sue: 200 EUR, interest 6, opened 3\n"
			 + "woken with 100\n", run(out, "bank.Main", runtime().getPath()));
	}
    }

    @Test
    public void membersSplitIntoInstanceAndClassPartsWithAccessorsAndConstructorTwins() throws Exception {
	File src = dir("src"), gen = dir("gen");
	// C has a static field, a two-dimensional array, a byte, a final field with an initializer, a
	// constructor that throws, an instance method and a static method, one of each kind the split
	// treats differently.
	write(src, "r/C.java", "package r;\nimport java.io.IOException;\n"
	      + "public class C implements jp.lang.Remote {\n  static int count;\n  int[][] grid;\n  byte b;\n  final int k = 3;\n"
	      + "  C(int v) throws IOException { grid = new int[v][v]; }\n"
	      + "  int read() throws IOException, InterruptedException { return grid[0][0]; }\n"
	      + "  static int total() { return count; }\n}\n");
	JPC t = task(new JPC(), src, dir("classes"), runtime().getPath());
	// Keeps the translated sources in gen, from which the four parts are read below.
	t.setGeneratedJPPath(gen);
	execute(t);
	String handle = read(gen, "r/C.java"), intf = read(gen, "r/C_instance_intf.java");
	String impl = read(gen, "r/C_instance_impl.java"), classImpl = read(gen, "r/C_class_impl.java");
	assertTrue(impl.contains("    int[][] grid;") && impl.contains("public int read() throws java.io.IOException, java.lang.InterruptedException {"));
	// The static field becomes a plain field of the class implementation and is absent from the
	// instance part; the leading newline keeps count from matching inside another declaration.
	assertTrue(classImpl.contains("\n    int count;") && !impl.contains("count;"));
	assertTrue(classImpl.contains("public int total() {") && !impl.contains("total()"));
	// The handle keeps a static total() and keeps the final constant as public static final.
	assertTrue(handle.contains("public static int total() {") && handle.contains("public static final int k = 3;"));
	// Accessors are named package_class_field_op_. grid gets one getter per depth: no index gives
	// int[][], one gives int[], two give int. set takes both indices and the value, and inc takes
	// the indices, an int and a boolean.
	for (String accessor : new String[] { "public int[][] r_C_grid_get_()", "public int[] r_C_grid_get_(int p0)",
		"public int r_C_grid_get_(int p0, int p1)", "public void r_C_grid_set_(int p0, int p1, int p2)",
		"public int r_C_grid_inc_(int p0, int p1, int p2, boolean p3)", "public byte r_C_b_inc_(int p0, boolean p1)",
		"public static int r_C_count_inc_(int p0, boolean p1)" })
	    assertTrue(accessor, handle.contains(accessor));
	// The final field k gets no setter.
	assertFalse(handle.contains("r_C_k_set_"));
	// The constructor as written forwards to a twin that takes a Node, passing null.
	assertTrue(handle.contains("public C(int v) throws java.io.IOException {\n        this((jp.lang.Node)null, v);"));
	assertTrue(handle.contains("public C(jp.lang.Node _node, int v) throws java.io.IOException {"));
	// The instance part's constructor takes the RemoteObject handle and hands it to super first.
	assertTrue(impl.contains("public C_instance_impl(jp.lang.RemoteObject _this, int v) throws java.io.IOException {\n        super(_this);"));
	assertTrue(intf.contains("int read() throws java.io.IOException, java.lang.InterruptedException;"));
	// Interface accessors declare RemoteException, while read keeps the exceptions it was declared
	// with.
	assertTrue(intf.contains("int[][] r_C_grid_get_() throws java.rmi.RemoteException;"));
	assertTrue(handle.contains("public int read() throws java.io.IOException, java.lang.InterruptedException {"));
    }

    @Test
    public void synchronizedMethodsWaitOutALockFromOutsideAndStringsConcatenateInTheObject() throws Exception {
	File src = dir("src"), out = dir("classes");
	write(src, "inv/Item.java", "package inv;\npublic class Item implements jp.lang.Remote {\n  public int qty = 50;\n"
	      + "  public short low = 5;\n  public String name = \"bolt\";\n  public static String label = \"L\";\n  public String[] tags = { \"a\" };\n"
	      + "  public synchronized void restock(int n) { qty += n; notifyAll(); }\n}\n");
	// Main holds bolt's lock while adder calls the synchronized restock, so after 300 ms qty still
	// reads 50; after join it is 51.
	write(src, "inv/Main.java", "package inv;\npublic class Main {\n  public static void main(String[] a) throws Exception {\n"
	      + "    final Item bolt = new Item();\n    Thread adder = new Thread() { public void run() { bolt.restock(1); } };\n"
	      + "    int seen;\n    synchronized (bolt) { adder.start(); Thread.sleep(300); seen = bolt.qty; }\n    adder.join();\n"
	      + "    bolt.low++;\n    bolt.name += \"s\";\n    Item.label += \"x\";\n    bolt.tags[0] += \"b\";\n"
	      + "    System.out.println(\"excluded \" + seen + \" then \" + bolt.qty + \", \" + bolt.name + Item.label + bolt.tags[0] + bolt.low);\n  }\n}\n");
	execute(task(new JPC(), src, out, runtime().getPath()));
	// The compound assignments give low 5+1=6, name bolt+s, label L+x and tags[0] a+b, which print
	// together as boltsLxab6.
	assertEquals("excluded 50 then 51, boltsLxab6\n", run(out, "inv.Main", runtime().getPath()));
    }
}
