/*
 * An Ant Javac task that always compiles with GjcAdapter, whatever compiler the build names, and
 * runs its own compile step. That step logs the file count, runs the adapter once over the task's
 * settings, and either fails the build or logs an error when the adapter reports failure.
 */
package gjc.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;

/**
 * Javac task that compiles with the jp compiler; generatedJPPath keeps the translated sources.
 */
public class Gjc extends Javac {
    private File generatedJPPath;

    public void setGeneratedJPPath(File generatedJPPath) {
	this.generatedJPPath = generatedJPPath;
    }

    public File getGeneratedJPPath() {
	return generatedJPPath;
    }

    protected CompilerAdapter createCompilerAdapter() {
	return new GjcAdapter();
    }

    /**
     * With nothing in compileList it returns without logging or making an adapter.
     */
    protected void compile() {
	if (compileList.length == 0)
	    return;
	// One file logs "Compiling 1 source file", three log "Compiling 3 source files", each followed
	// by " to DIR" when a destdir is set.
	log("Compiling " + compileList.length + " source file" + (compileList.length == 1 ? "" : "s")
	    + (getDestdir() != null ? " to " + getDestdir() : ""));
	CompilerAdapter adapter = createCompilerAdapter();
	// The adapter gets the task before execute, so it works from this task's settings.
	adapter.setJavac(this);
	if (!adapter.execute()) {
	    // With failOnError set the build stops here; otherwise the failure is only logged at error
	    // level and the build goes on.
	    if (failOnError)
		throw new BuildException("Compile failed; see the compiler error output for details.", getLocation());
	    log("Compile failed; see the compiler error output for details.", Project.MSG_ERR);
	}
    }
}
