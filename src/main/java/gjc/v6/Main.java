package gjc.v6;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Flags;
import gjc.v6.code.Kinds;
import gjc.v6.code.Symbol;
import gjc.v6.comp.Attr;
import gjc.v6.jp.ConfigurationException;
import gjc.v6.jp.Context;
import gjc.v6.jp.JPSymtab;
import gjc.v6.jp.RemoteClassBundle;
import gjc.v6.jp.ReplicatedClassBundle;
import gjc.v6.jp.RemoteNames;
import gjc.v6.jp.ReplicatedContext;
import gjc.v6.jp.Tools;
import gjc.v6.parser.Parser;
import gjc.v6.tree.Tree;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.ListBuffer;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * The jp compiler: translates remote and replicated classes to Java in two stages (replicated,
 * then remote), writes the results and compiles them with the JDK's compiler.
 */
public class Main {
    /** the switches that take a value */
    static final java.util.List<String> valued = Arrays.asList("-classpath", "-bootclasspath", "-d", "-genjpsource");

    protected final Hashtable<String, String> options = new Hashtable<String, String>();
    protected final ArrayList<String> files = new ArrayList<String>();
    protected final Log log = new Log(System.err);
    /** the source file that a translated unit comes from, by pkg/dirs/Name.java */
    private final Map<String, String> origins = new HashMap<String, String>();

    public static boolean mainCompile(String[] args) throws Exception {
	return new Main().compile(args);
    }

    /** the switches without a value */
    protected java.util.List<String> flags() {
	return Arrays.asList("-g", "-verbose", "-nowarn");
    }

    /** reads switches and file names; false on an unknown switch */
    protected boolean readArgs(String[] args) {
	for (int i = 0; i < args.length; i++) {
	    if (valued.contains(args[i]) && i + 1 < args.length)
		options.put(args[i], args[++i]);
	    else if (flags().contains(args[i]))
		options.put(args[i], args[i]);
	    else if (args[i].startsWith("-")) {
		log.println("error: invalid flag: " + args[i]);
		return false;
	    } else
		files.add(args[i]);
	}
	return true;
    }

    /** adds the keys of the class path's first jp.properties and karmi.properties not set yet */
    protected void readProperties(ClassReader reader) throws IOException {
	for (String name : new String[] { "jp.properties", "karmi.properties" }) {
	    java.net.URL url = reader.loader.getResource(name);
	    if (url == null)
		continue;
	    java.util.Properties p = new java.util.Properties();
	    try (java.io.InputStream in = url.openStream()) {
		p.load(in);
	    }
	    for (String key : p.stringPropertyNames())
		if (!options.containsKey(key))
		    options.put(key, p.getProperty(key).trim());
	}
    }

    /** the class path, with the output directory, so that a partial build finds the classes there */
    protected String classpath() {
	String cp = options.get("-classpath");
	String d = options.get("-d");
	return (cp != null ? cp : ".") + (d != null ? File.pathSeparator + d : "");
    }

    public boolean compile(String[] args) throws Exception {
	if (!readArgs(args))
	    return false;
	readProperties(new ClassReader(classpath()));
	RemoteNames rnames = new RemoteNames(options);
	try {
	    rnames.checkJPConfig();
	} catch (ConfigurationException e) {
	    log.println("error: " + e.getMessage());
	    return false;
	}
	if (options.containsKey("-verbose"))
	    rnames.printConfig(log);
	if (rnames.jp_bootstrap)
	    return javac(files, new HashMap<String, String>());
	Map<String, String> sources = new LinkedHashMap<String, String>();
	for (String f : files)
	    sources.put(f, new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8));
	if (!translate(sources, true) || !translate(sources, false))
	    return false;
	String gen = options.get("-genjpsource");
	File dir = gen != null ? new File(gen) : Files.createTempDirectory("gjc").toFile();
	try {
	    ArrayList<String> written = new ArrayList<String>();
	    Map<String, String> names = new HashMap<String, String>();
	    for (Map.Entry<String, String> e : sources.entrySet()) {
		File out = new File(dir, e.getKey());
		out.getParentFile().mkdirs();
		Files.write(out.toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
		written.add(out.getPath());
		names.put(out.getPath(), origins.get(e.getKey()));
	    }
	    return javac(written, names);
	} finally {
	    if (gen == null)
		delete(dir);
	}
    }

    /**
     * Parses and attributes the sources, runs the replicated (stage R) or remote (stage J)
     * translation over them and puts the printed results in their place, keyed by
     * pkg/dirs/Name.java.
     */
    protected boolean translate(Map<String, String> sources, boolean replicated) {
	ListBuffer<Tree.TopLevel> units = new ListBuffer<Tree.TopLevel>();
	for (Map.Entry<String, String> e : sources.entrySet()) {
	    Tree.TopLevel u = Parser.parse(Name.fromString(e.getKey()), e.getValue(), log);
	    if (u == null)
		return false;
	    units.append(u);
	}
	JPSymtab syms = new JPSymtab(new ClassReader(classpath()));
	if (!new Attr(syms, log).attribute(units.toList()))
	    return false;
	RemoteNames rnames = new RemoteNames(options);
	Tools tools = new Tools(options, syms, new TreeMaker(), rnames);
	int errors = log.nerrors;
	boolean transport = !replicated && tools.transportableGenerator != null;
	if (transport)
	    for (Tree.TopLevel u : units.toList())
		transportable(u.defs, tools, false);
	sources.clear();
	for (Tree.TopLevel u : units.toList()) {
	    if (replicated) {
		ReplicatedContext c = new ReplicatedContext(options, log, tools);
		c.toplevel = u;
		u.visit(c.transReplicatedBody, c);
		ListBuffer<Tree> rest = new ListBuffer<Tree>();
		for (Tree def : u.defs) {
		    if (def.tag != Tree.CLASSDEF || (((Tree.ClassDef)def).flags & Flags.INTERFACE) != 0
			|| !tools.implementsOrExtendsReplicated((Tree.ClassDef)def) || tools.isJPReplicatedObject((Tree.ClassDef)def)) {
			rest.append(def);
			continue;
		    }
		    ReplicatedClassBundle b = c.transReplicated.translate((Tree.ClassDef)def, c);
		    String name = outputName(u, ((Tree.ClassDef)def).name.toString());
		    sources.put(name + ".java", b.replicatedClass.toString());
		    sources.put(name + rnames.classImplSuffix + ".java", b.classImpl.toString());
		}
		u.defs = rest.toList();
	    } else {
		Context c = new Context(options, log, tools);
		c.toplevel = u;
		u.visit(c.transBody, c);
		if (transport)
		    transportable(u.defs, tools, true);
		ListBuffer<Tree> rest = new ListBuffer<Tree>();
		for (Tree def : u.defs) {
		    Symbol.ClassSymbol sym = def.tag == Tree.CLASSDEF ? ((Tree.ClassDef)def).sym : null;
		    if (sym == null || (sym.flags() & Flags.INTERFACE) != 0 || !tools.implementsOrExtendsRemote(sym)) {
			rest.append(def);
			continue;
		    }
		    RemoteClassBundle b = c.transRemote.translate((Tree.ClassDef)def, c);
		    String name = outputName(u, sym.name.toString());
		    sources.put(name + ".java", b.handle.toString());
		    sources.put(name + rnames.instanceIntfSuffix + ".java", b.instanceIntf.toString());
		    sources.put(name + rnames.instanceImplSuffix + ".java", b.instanceImpl.toString());
		    sources.put(name + rnames.classIntfSuffix + ".java", b.classIntf.toString());
		    sources.put(name + rnames.classImplSuffix + ".java", b.classImpl.toString());
		}
		u.defs = rest.toList();
	    }
	    String name = outputName(u, u.sourcefile.toString()), text = u.toString();
	    if (replicated)
		origins.put(name, u.sourcefile.toString());
	    if (sources.containsKey(name)) { // the file of a remote class's handle: its other classes go there too
		if (!replicated) // whose lines are not the source's
		    origins.remove(name);
		text = sources.get(name);
		for (Tree def : u.defs)
		    if (def.tag == Tree.CLASSDEF)
			text += def + "\n";
	    }
	    sources.put(name, text);
	}
	return log.nerrors == errors;
    }

    /**
     * Walks the top-level and static member classes that get transport members (not interfaces,
     * not remote): records them with the generator, or gives them their members.
     */
    private void transportable(List<Tree> defs, Tools tools, boolean generate) {
	for (Tree def : defs)
	    if (def.tag == Tree.CLASSDEF) {
		Tree.ClassDef cd = (Tree.ClassDef)def;
		if ((cd.sym.flags() & Flags.INTERFACE) != 0 || tools.implementsOrExtendsRemote(cd.sym)
		    || cd.sym.owner.kind == Kinds.TYP && (cd.sym.flags() & Flags.STATIC) == 0)
		    continue;
		transportable(cd.defs, tools, generate);
		if (generate)
		    tools.transportableGenerator.generate(cd, log);
		else
		    tools.transportableGenerator.generated.add(cd.sym);
	    }
    }

    /** pkg/dirs/Name(.java) for a unit whose file is named like file */
    protected static String outputName(Tree.TopLevel u, String file) {
	String base = new File(file).getName();
	return u.pid == null ? base : u.pid.toString().replace('.', '/') + "/" + base;
    }

    /**
     * compiles the files with the JDK's compiler, each one that names maps to a source file under
     * that file's name, so that errors name it; false on an error
     */
    protected boolean javac(java.util.List<String> sourceFiles, Map<String, String> names) throws IOException {
	ArrayList<String> args = new ArrayList<String>(Arrays.asList("-classpath", classpath()));
	for (String s : new String[] { "-d", "-bootclasspath" })
	    if (options.containsKey(s)) {
		args.add(s);
		args.add(options.get(s));
	    }
	if (options.containsKey("-bootclasspath"))
	    args.addAll(Arrays.asList("-source", "8", "-target", "8"));
	for (String s : new String[] { "-g", "-verbose", "-nowarn" })
	    if (options.containsKey(s))
		args.add(s);
	JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null)) {
	    ArrayList<JavaFileObject> units = new ArrayList<JavaFileObject>();
	    for (final String f : sourceFiles)
		units.add(names.get(f) == null ? files.getJavaFileObjects(f).iterator().next()
			  : new SimpleJavaFileObject(new File(names.get(f)).toURI(), JavaFileObject.Kind.SOURCE) {
				  public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
				      return new String(Files.readAllBytes(new File(f).toPath()), StandardCharsets.UTF_8);
				  }
			      });
	    return compiler.getTask(null, files, null, args, null, units).call();
	}
    }

    static void delete(File f) {
	File[] children = f.listFiles();
	if (children != null)
	    for (File c : children)
		delete(c);
	f.delete();
    }
}
