package gjc.v6.jp;

import gjc.v6.util.Hashtable;
import gjc.v6.util.Log;

/**
 * Splits a replicated class into its instance part and its class implementation.
 */
public class TransReplicated {
    public TransReplicated(Hashtable<String, String> options, Log log, Tools tools) {
    }
}
