/*
 * Provides the static helpers that the Ant task tests share, and tests the Gjc and JPC tasks
 * themselves. dir and write lay out sources in fresh temporary directories. task and rmic set up a
 * task on its own new Ant Project. execute runs a task while capturing standard error. run loads a
 * compiled main class in a separate class loader and returns its standard output. The tests
 * compile the plain example with each task and check how compile errors and mismatched property
 * files are reported.
 */
package gjc.ant;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Test;

/**
 * Drives the Ant tasks in-process and runs what they compiled.
 */
public class TaskTest {
    static File dir(String name) throws Exception {
	// Each call yields a fresh temporary directory, so tests never see each other's output.
	return Files.createTempDirectory(name).toFile();
    }

    static File write(File dir, String path, String text) throws Exception {
	File f = new File(dir, path);
	// Parent directories are created so that path may name package folders.
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes("UTF-8"));
	return f;
    }

    static <T extends Gjc> T task(T t, File src, File dest, String classpath) {
	// Each task gets its own initialized Project. Ant's runtime is kept off the compile classpath,
	// and a null classpath leaves it unset.
	Project p = new Project();
	p.init();
	t.setProject(p);
	t.setSrcdir(new Path(p, src.getPath()));
	t.setDestdir(dest);
	t.setIncludeantruntime(false);
	if (classpath != null)
	    t.setClasspath(new Path(p, classpath));
	return t;
    }

    /** a karmic or retrotransport task over the classes in base */
    static <T extends KaRMIc> T rmic(T t, File base, String includes, String classpath) {
	Project p = new Project();
	p.init();
	t.setProject(p);
	t.setBase(base);
	// The includes pattern selects class files relative to base.
	t.setIncludes(includes);
	t.setClasspath(new Path(p, classpath));
	return t;
    }

    /** runs the task; what it printed to standard error */
    static String execute(Gjc t) {
	// Standard error is swapped for a buffer and put back in finally, so a task that throws still
	// restores it, and the exception passes to the caller.
	PrintStream err = System.err;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	System.setErr(new PrintStream(out, true));
	try {
	    t.execute();
	} finally {
	    System.setErr(err);
	}
	return out.toString();
    }

    /** runs main of the class and returns what it printed */
    static String run(File classes, String main, String... classpath) throws Exception {
	URL[] urls = new URL[classpath.length + 1];
	// The compiled classes come first, then each classpath entry in order.
	urls[0] = classes.toURI().toURL();
	for (int i = 0; i < classpath.length; i++)
	    urls[i + 1] = new File(classpath[i]).toURI().toURL();
	PrintStream stdout = System.out;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	System.setOut(new PrintStream(out, true));
	ClassLoader context = Thread.currentThread().getContextClassLoader();
	// The loader's parent is the parent of the test's own loader, so the program does not see the
	// test classpath, only classes, the given entries and what that parent supplies.
	try (URLClassLoader loader = new URLClassLoader(urls, TaskTest.class.getClassLoader().getParent())) {
	    // The context class loader is switched for the run and restored in finally, along with
	    // standard output.
	    Thread.currentThread().setContextClassLoader(loader);
	    // The cast passes the empty array as main's single argument instead of as the varargs
	    // array.
	    loader.loadClass(main).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
	} finally {
	    System.setOut(stdout);
	    Thread.currentThread().setContextClassLoader(context);
	}
	// Carriage returns are dropped so that expected text can use \n on every platform.
	return out.toString().replace("\r", "");
    }

    /**
     * Output of the plain example's app.Main, shared by the Gjc and JPC tests.
     */
    static final String expected = "shapes:4 largest square 4.0\nlocal 42\nBOXED 5\nshadow 36\n"
	+ "int 1, long 2, object s, int 99\n2\n4\n";

    @Test
    public void gjcCompilesTheExampleKeepingTheTranslatedSources() throws Exception {
	File out = dir("classes"), gen = dir("gen");
	Gjc t = task(new Gjc(), new File("example/plain"), out, null);
	t.setGeneratedJPPath(gen);
	execute(t);
	assertTrue(new File(gen, "shapes/Shapes.java").isFile());
	assertTrue(new String(Files.readAllBytes(new File(gen, "app/Main.java").toPath()), "UTF-8")
		   .contains("public class Main implements java.io.Serializable"));
	assertEquals(expected, run(out, "app.Main"));
    }

    @Test
    public void jpcCompilesTheExampleTranslatedAndAsWrittenWithBootstrap() throws Exception {
	// JPC must give the same output with bootstrap off and on.
	for (boolean bootstrap : new boolean[] { false, true }) {
	    File out = dir("classes");
	    JPC t = task(new JPC(), new File("example/plain"), out, null);
	    t.setBootstrap(bootstrap);
	    execute(t);
	    assertEquals(expected, run(out, "app.Main"));
	}
    }

    @Test
    public void anUndefinedNameFailsTheTaskWithFileAndLine() throws Exception {
	File src = dir("src");
	write(src, "p/Bad.java", "package p;\nclass Bad {\n  int m() {\n    return twice(missing) + 1;\n  }\n"
	      + "  int twice(int x) { return 2 * x; }\n}\n");
	try {
	    // With the default failonerror, the compile error surfaces as a BuildException.
	    execute(task(new JPC(), src, dir("classes"), null));
	    fail();
	} catch (BuildException e) {
	    assertTrue(e.getMessage().startsWith("Compile failed"));
	}
	String err = captureFailure(task(new Gjc(), src, dir("classes"), null));
	assertTrue(err, err.contains("p" + File.separator + "Bad.java:4: cannot find symbol: variable missing"));
	// The unresolved argument must not also cause an error about the call to twice.
	assertFalse(err, err.contains("method twice"));
    }

    @Test
    public void aMistakeTheJdksCompilerFindsIsReportedAtTheUsersFileAndLine() throws Exception {
	File src = dir("src");
	File f = write(src, "run/Types.java", "package run;\n\npublic class Types {\n    public static void main(String[] args) {\n"
		       + "        String s = \"seven\";\n        int n = 0;\n\n        n = s;\n        System.out.println(n);\n    }\n}\n");
	String err = captureFailure(task(new Gjc(), src, dir("classes"), null));
	assertTrue(err, err.contains(f.getPath() + ":8: error: incompatible types"));
    }

    static String captureFailure(Gjc t) {
	// Turning failonerror off lets execute return, so the standard error it captured can be
	// returned.
	t.setFailonerror(false);
	return execute(t);
    }

    @Test
    public void disagreeingJpAndKarmiPropertiesFailWithTheConfigurationMessage() throws Exception {
	File src = dir("src"), cp = dir("cp");
	write(src, "A.java", "class A { }\n");
	// jp.properties says transport is true and karmi.properties says false, which must be reported
	// as a mismatch.
	write(cp, "jp.properties", "jp.with_karmi=true\njp.with_transport=true\n");
	write(cp, "karmi.properties", "karmi.with_transport=false\n");
	String err = captureFailure(task(new JPC(), src, dir("classes"), cp.getPath()));
	assertTrue(err, err.contains("jp_with_transport=true does not match karmi_with_transport=false"));
	write(cp, "karmi.properties", "karmi.with_transport=true\n");
	String classpath = cp + File.pathSeparator + RemoteTest.runtime();
	// With matching files and the runtime on the classpath, nothing is printed to standard error.
	assertEquals("", captureFailure(task(new JPC(), src, dir("classes"), classpath)));
    }
}
