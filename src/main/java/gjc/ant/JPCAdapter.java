/*
 * Appends -bootstrap and -local to the inherited javac-style switches when the JPC task sets them,
 * then compiles through gjc.v6.JPC.
 */
package gjc.ant;

import java.util.ArrayList;

public class JPCAdapter
  extends GjcAdapter
{
  protected void addSwitches (final ArrayList args)
  {
    super.addSwitches (args);
    if (((JPC)attributes).getBootstrap()) {
      args.add ("-bootstrap");
    }
    if (((JPC)attributes).getLocal()) {
      args.add ("-local");
    }
  }

  protected boolean compile (final String[] args) throws Exception {
     return gjc.v6.JPC.mainCompile(args);
  }
}
