package gjc.v6.jp;

import gjc.v6.util.Hashtable;
import gjc.v6.util.Log;

/**
 * Generates the handle, interfaces and implementations of a remote class.
 */
public class TransRemote {
    public TransRemote(Hashtable<String, String> options, Log log, Tools tools) {
    }
}
