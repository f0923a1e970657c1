/*
 * Turns a KaRMIc task into an rmic-style command line and passes its arguments to gjc.v6.KaRMIc,
 * naming stubs and skeletons with _KStub and _KSkel. execute gets the command through the
 * inherited no-argument setupRmicCommand.
 */
package gjc.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.rmic.DefaultRmicAdapter;
import org.apache.tools.ant.types.Commandline;

public class KaRMIcAdapter extends DefaultRmicAdapter {

    /**
     * Returns KaRMI stub suffix.
     *
     * @return <code>"_KStub"</code>
     */
    protected String getStubClassSuffix() {
	return "_KStub";
    }

    /**
     * Returns KaRMI skeleton suffix.
     *
     * @return <code>"_KSkel"</code>
     */
    protected String getSkelClassSuffix() {
	return "_KSkel";
    }

    /**
     * Setup rmi command
     *
     * @param options
     *            commands line parameters
     * @return the generated command line
     */
    protected Commandline setupRmicCommand(String[] options) {
	// The cast expects the task to be a KaRMIc, as KaRMIc.createRmicAdapter arranges; any other
	// Rmic task would throw ClassCastException here.
	KaRMIc attributes = (KaRMIc) getRmic();

	Commandline cmd = new Commandline();

	if (options != null) {
	    for (int i = 0; i < options.length; i++) {
		cmd.createArgument().setValue(options[i]);
	    }
	}
	cmd.createArgument().setValue("-d");
	// KaRMIc.execute falls back to the base directory when no destdir is given, so this is set by
	// the time the task runs.
	cmd.createArgument().setFile(attributes.getDestdir());

	cmd.createArgument().setValue("-classpath");

	cmd.createArgument().setPath(getCompileClasspath());

	// A source base only switches on -keepgenerated; no source directory is passed on.
	if (attributes.getSourceBase() != null) {
	    cmd.createArgument().setValue("-keepgenerated");
	}

	if (attributes.getDebug()) {
	    cmd.createArgument().setValue("-g");
	}

	logAndAddFilesToCompile(cmd);

	return cmd;
    }

    /**
     * Does the compile
     *
     * @return success
     * @exception BuildException
     *                on errors
     */
    public boolean execute() throws BuildException {
	getRmic().log("Using KaRMIc compiler", Project.MSG_VERBOSE);
	Commandline cmd = setupRmicCommand();
	try {
	    return gjc.v6.KaRMIc.mainCompile(cmd.getArguments());
	} catch (Exception e) {
	    // A BuildException passes through as it is, and any other exception is wrapped with its
	    // message and cause.
	    if (e instanceof BuildException) {
		throw (BuildException) e;
	    } else {
		throw new BuildException("KaRMIc failed: " + e, e);
	    }
	}
    }
}
