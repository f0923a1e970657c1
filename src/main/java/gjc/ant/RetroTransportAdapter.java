/*
 * Keeps the KaRMIc command line but compiles through gjc.v6.RetroTransport, and maps class files
 * to header files so up-to-date checks look for headers.
 */
package gjc.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.util.FileNameMapper;

public class RetroTransportAdapter extends KaRMIcAdapter {

    public FileNameMapper getMapper() {
	return new FileNameMapper() {
	    // From and to patterns are ignored, because the mapping is fixed.
	    public void setFrom(String from) {
	    }

	    public void setTo(String to) {
	    }

	    public String[] mapFileName(String name) {
		if (name == null || !name.endsWith(".class"))
		    return null;
		// For example, "a/B.class" becomes "a/B.h"; the cut is made at the first ".class" in the
		// name.
		String base = name.substring(0, name.indexOf(".class"));
		return new String[] { base + ".h" };
	    }
	};
    }

    public boolean execute() throws BuildException {
	getRmic().log("Using RetroTransport compiler", Project.MSG_VERBOSE);
	Commandline cmd = setupRmicCommand();

	try {
	    return gjc.v6.RetroTransport.mainCompile(cmd.getArguments());
	} catch (Exception e) {
	    if (e instanceof BuildException) {
		throw (BuildException) e;
	    } else {
		// Only the cause carries the failure text, because the message leaves out the exception.
		throw new BuildException("RetroTransport failed: ", e);
	    }
	}
    }
}
