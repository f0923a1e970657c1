/*
 * Generates a KaRMI stub and skeleton for each remote class named on the command line and compiles
 * them. It reads the switches, loads jp.properties and karmi.properties from the class path, and
 * stops unless four KaRMI class names are configured. Each named class is looked up, interfaces
 * and classes with no remote interfaces are skipped, and both sources are written into -d with
 * -keepgenerated, otherwise into a temporary directory. The written files go to javac together.
 */
package gjc.v6;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Flags;
import gjc.v6.code.Symbol;
import gjc.v6.jp.JPSymtab;
import gjc.v6.jp.KaRMIcGenerator;
import gjc.v6.jp.RemoteNames;
import gjc.v6.util.Name;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Makes KaRMI stubs X_KStub and skeletons X_KSkel for compiled remote classes, named by
 * karmi.properties on the class path, and compiles them into -d; -keepgenerated keeps their
 * sources there. Arguments: -d DIR -classpath PATH [-keepgenerated] [-g] class.names...
 */
public class KaRMIc extends Main {
    public static boolean mainCompile(String[] args) throws Exception {
	return new KaRMIc().compile(args);
    }

    /**
     * Adding -keepgenerated here lets readArgs accept it as a switch without a value.
     */
    protected java.util.List<String> flags() {
	java.util.List<String> flags = new ArrayList<String>(super.flags());
	flags.add("-keepgenerated");
	return flags;
    }

    public boolean compile(String[] args) throws Exception {
	// An unknown switch has already been logged by readArgs, so this just stops.
	if (!readArgs(args))
	    return false;
	ClassReader reader = new ClassReader(classpath());
	readProperties(reader);
	RemoteNames rnames = new RemoteNames(options);
	// All four names are needed; one missing makes the run log the error and return false before
	// any class is read.
	if (rnames.nameRemote == null || rnames.nameRemoteStub == null || rnames.nameRemoteRef == null
	    || rnames.nameRemoteSkeleton == null) {
	    log.println("error: no KaRMI configuration: the class path has no karmi.properties naming"
			+ " rmi.class.Remote, RemoteStub, RemoteRef and RemoteSkeleton");
	    return false;
	}
	// The generator works on symbols read by the same reader, so it sees the classes the
	// properties were loaded beside.
	KaRMIcGenerator generator = new KaRMIcGenerator(new JPSymtab(reader), rnames);
	boolean keep = options.containsKey("-keepgenerated");
	File dir = keep ? new File(options.get("-d")) : Files.createTempDirectory("karmic").toFile();
	try {
	    ArrayList<String> sources = new ArrayList<String>();
	    // A name that matches no class ends the whole run with false, even if earlier classes were
	    // written; the finally still runs.
	    for (String name : files) {
		Symbol.ClassSymbol c = reader.findClass(Name.fromString(name));
		if (c == null) {
		    log.println("error: class not found: " + name);
		    return false;
		}
		// A class is skipped when it is an interface or when the generator finds no remote
		// interfaces for it, and -verbose logs the skip.
		if ((c.flags() & Flags.INTERFACE) != 0 || generator.remoteInterfaces(c).isEmpty()) {
		    if (options.containsKey("-verbose"))
			log.println("[skipping " + name + ": not a remote class]");
		    continue;
		}
		String[] texts = generator.generate(c);
		// texts[0] is written as the stub and texts[1] as the skeleton, so calc.Calc gives
		// calc/Calc_KStub.java and calc/Calc_KSkel.java under dir.
		for (int i = 0; i < 2; i++) {
		    File out = new File(dir, name.replace('.', '/') + (i == 0 ? "_KStub.java" : "_KSkel.java"));
		    // The package path under dir may not exist yet, so its directories are made before
		    // writing.
		    out.getParentFile().mkdirs();
		    Files.write(out.toPath(), texts[i].getBytes(StandardCharsets.UTF_8));
		    sources.add(out.getPath());
		}
	    }
	    // With no remote classes, nothing was written and the run succeeds without javac; the
	    // empty names map makes errors name the generated files.
	    return sources.isEmpty() || javac(sources, new java.util.HashMap<String, String>());
	} finally {
	    // The temporary directory is removed even after an early return or an exception, while a
	    // kept -d directory stays.
	    if (!keep)
		delete(dir);
	}
    }
}
