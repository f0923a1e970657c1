package gjc.ant;

import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;

/**
 * Ant task that behaves like Gjc but compiles through its own adapter, so the bootstrap and local
 * flags reach the compiler.
 */
public class JPC
  extends Gjc
{
  /**
   * Passes the -bootstrap switch to the compiler.
   */
  private boolean bootstrap = false;

  /**
   * Passes the -local switch to the compiler.
   */
  private boolean local = false;

  /**
   * @see #bootstrap
   */
  public void setBootstrap (final boolean bootstrap) {
    this.bootstrap = bootstrap;
  }

  /**
   * @see #bootstrap
   */
  public boolean getBootstrap() {
    return bootstrap;
  }

  /**
   * @see #local
   */
  public void setLocal (final boolean local) {
    this.local = local;
  }

  /**
   * @see #local
   */
  public boolean getLocal() {
    return local;
  }

  /**
   * Gives this task JPCAdapter, which reads the bootstrap and local attributes.
   */
  protected CompilerAdapter createCompilerAdapter ()
  {
    return new JPCAdapter();
  }
}
