package gjc.ant;

import gjc.v6.Main;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.types.Path;

/**
 * Adapter for javac compatible compilation.
 */
public class GjcAdapter
  implements CompilerAdapter
{
  /**
   * Set by setJavac before execute; every other method reads the task options from here.
   */
  protected Javac attributes;

  /**
   * Sets compiler attributes.
   * @param attributes task attributes
   */
  public void setJavac (final Javac attributes)
  {
    this.attributes = attributes;
  }

  /**
   * Compiles source code.
   * @return success
   * @exception BuildException if an error occurs
   */
  public boolean execute () throws BuildException
  {
    // Switches go in before the source files, so the compiler sees all options ahead of the file
    // names.
    ArrayList args = new ArrayList();
    addSwitches (args);
    addFiles (args);
    String[] sargs = new String[args.size()];
    args.toArray (sargs);
    try {
      // Any exception from the compiler becomes a false result after its stack trace is printed;
      // only the return value reports failure to the task.
      return compile (sargs);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Computes compiler switches.
   * @param args argument list
   */
  protected void addSwitches (final ArrayList args)
  {
    Path classpath = attributes.getClasspath();
    if (classpath != null) {
      args.add ("-classpath");
      args.add (classpath.toString());
    }
    Path bootclasspath = attributes.getBootclasspath();
    if (bootclasspath != null) {
      args.add ("-bootclasspath");
      args.add (bootclasspath.toString());
    }
    File destDir = attributes.getDestdir();
    if (destDir != null) {
      args.add ("-d");
      args.add (destDir.toString());
    }
    // Assumes the task is a Gjc (or a subclass such as JPC); any other Javac task fails here with
    // ClassCastException.
    File generatedJPPath = ((Gjc)attributes).getGeneratedJPPath();
    if (generatedJPPath != null) {
      args.add ("-genjpsource");
      args.add (generatedJPPath.toString());
    }
    if (attributes.getDebug()) {
      args.add ("-g");
    }
    if (attributes.getVerbose()) {
      args.add ("-verbose");
    }
    if (attributes.getNowarn()) {
      args.add ("-nowarn");
    }
  }

  /**
   * Gets files to compile.
   * @param args argument list
   */
  protected void addFiles (final ArrayList args)
  {
    // With an empty list the compiler gets only the switches.
    File[] sources = attributes.getFileList();
    for (int n = 0; n < sources.length; n++) {
      args.add (sources[n].toString());
    }
  }

  /**
   * Compiles source code.
   * @param args argument list
   * @exception Exception if a error occurs
   */
  protected boolean compile (final String[] args) throws Exception
  {
    return Main.mainCompile (args);
  }
}
