package gjc.v6;

import gjc.v6.code.ClassReader;
import gjc.v6.code.Symbol;
import gjc.v6.jp.JPSymtab;
import gjc.v6.jp.RemoteNames;
import gjc.v6.jp.Tools;
import gjc.v6.jp.TransportableGenerator;
import gjc.v6.tree.TreeMaker;
import gjc.v6.util.Name;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the transport members of compiled classes, for class a.B to DIR/a/B.h. It takes the
 * arguments of KaRMIc: -d DIR -classpath PATH [-keepgenerated] [-g] class.names...
 */
public class RetroTransport extends KaRMIc {
    public static boolean mainCompile(String[] args) throws Exception {
	return new RetroTransport().compile(args);
    }

    public boolean compile(String[] args) throws Exception {
	if (!readArgs(args))
	    return false;
	JPSymtab syms = new JPSymtab(new ClassReader(classpath()));
	Tools tools = new Tools(options, syms, new TreeMaker(), new RemoteNames(options));
	TransportableGenerator generator = new TransportableGenerator(tools);
	for (String name : files) { // the run's classes first, so that their subclasses chain to them
	    Symbol.ClassSymbol c = syms.reader.findClass(Name.fromString(name));
	    if (c == null) {
		log.println("error: class not found: " + name);
		return false;
	    }
	    generator.generated.add(c);
	}
	for (String name : files) {
	    Symbol.ClassSymbol c = syms.reader.findClass(Name.fromString(name));
	    File out = new File(options.get("-d"), name.replace('.', '/') + ".h");
	    out.getParentFile().mkdirs();
	    Files.write(out.toPath(), generator.members(c).getBytes(StandardCharsets.UTF_8));
	}
	return true;
    }
}
