package gjc.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Rmic;
import org.apache.tools.ant.taskdefs.rmic.RmicAdapter;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.SourceFileScanner;

/**
 * Rmic task that takes its own destination directory and hands the classes to a KaRMI adapter.
 */
public class KaRMIc extends Rmic {
    private static final String FAIL_MSG = " failed, messages should have been provided.";

    /** destination directory */
    private File destDir;

    /**
     * Sets the destination directory.
     */
    public void setDestdir(File destDir) {
	this.destDir = destDir;
    }

    /**
     * Gets the destination directory.
     */
    public File getDestdir() {
	return destDir;
    }

    public boolean isValidRmiRemote(String className) {
	throw new UnsupportedOperationException();
    }

    protected RmicAdapter createRmicAdapter() {
	return new KaRMIcAdapter();
    }

    /**
     * Scans the directory looking for class files to be compiled. The result is
     * returned in the class variable compileList.
     *
     * @param baseDir
     *            The base directory to scan for class files.
     * @param files
     *            A list of files to restrict the search to.
     */
    protected void scanDir(File baseDir, File destDir, String[] files,
	    FileNameMapper mapper) {
	String[] newFiles = files;
	SourceFileScanner scanner = new SourceFileScanner(this);
	// Keeps only the class files whose mapped outputs are missing or older than the class, so
	// up-to-date classes are skipped.
	newFiles = scanner.restrict(files, baseDir, destDir, mapper);
	for (int i = 0; i < newFiles.length; i++) {
	    String path = newFiles[i].replace(File.separatorChar, '.');
	    // Turns a relative class file path into a class name, for example "a/b/C.class" into
	    // "a.b.C". Every path must contain ".class", or substring throws.
	    String className = path.substring(0, path.lastIndexOf(".class"));
	    getFileList().addElement(className);
	}
    }

    /**
     * Executes the task.
     *
     * @exception BuildException
     *                on error
     */
    public void execute() throws BuildException {
	if (getBase() == null)
	    throw new BuildException("base attribute must be set!",
		    getLocation());

	if (!getBase().exists())
	    throw new BuildException("base does not exist!", getLocation());

	// With no destdir the output goes next to the classes in base.
	if (getDestdir() == null)
	    destDir = getBase();

	// Runs after the default above, so base itself must be a directory when destdir is unset.
	if (!getDestdir().isDirectory())
	    throw new BuildException("destination directory \"" + getDestdir()
		    + "\" is not a directory", getLocation());

	if (getVerify())
	    log("Verify has been turned on.", Project.MSG_INFO);

	RmicAdapter adapter = createRmicAdapter();
	adapter.setRmic(this);

	if (getClassname() == null) {
	    DirectoryScanner ds = getDirectoryScanner(getBase());

	    String[] files = ds.getIncludedFiles();
	    scanDir(getBase(), getDestdir(), files, adapter.getMapper());
	} else {
	    // A single classname is checked like a scanned file, so it is also skipped when already up
	    // to date.
	    String path = getClassname().replace('.', File.separatorChar)
		    + ".class";
	    scanDir(getBase(), getDestdir(), new String[] { path },
		    adapter.getMapper());
	}

	// finally, lets execute the compiler!!!
	// Only go if there's something to compile...
	int size = getCompileList().size();
	// Nothing is compiled and no error is raised when every class is up to date.
	if (size > 0) {
	    log("Compiling " + size + " class" + (size > 1 ? "es" : "")
		    + " to " + getDestdir(), Project.MSG_INFO);

	    if (!adapter.execute()) {
		throw new BuildException(getTaskName() + FAIL_MSG, getLocation());
	    }
	}

	// Cleanup
	getCompileList().removeAllElements();
    }
}
