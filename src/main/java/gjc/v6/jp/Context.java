package gjc.v6.jp;

import gjc.v6.util.Hashtable;
import gjc.v6.util.Log;

/**
 * This context handles remote class (bundles) and the bodies that refer to them.
 */
public class Context extends GeneralContext {

    public Context(Hashtable<String, String> options, Log log, Tools tools) {
	super(tools);
	transBody = new TransBody(log, tools);
	transRemote = new TransRemote(options, log, tools);
    }
    public final TransBody transBody;
    public final TransRemote transRemote;
}
