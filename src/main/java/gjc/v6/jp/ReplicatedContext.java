/*
 * Extends GeneralContext for replicated classes by building a TransReplicated from the options,
 * log and tools and a TransReplicatedBody from the log and tools; md is a public mutable field.
 */
package gjc.v6.jp;

import gjc.v6.tree.Tree;
import gjc.v6.util.Hashtable;
import gjc.v6.util.Log;

/**
 * This context handles replicated class (bundles).
 */
public class ReplicatedContext extends GeneralContext {

    public ReplicatedContext(Hashtable<String, String> options, Log log, Tools tools) {
	super(tools);
	transReplicated = new TransReplicated(options, log, tools);
	transReplicatedBody = new TransReplicatedBody(log, tools);
    }
    public final TransReplicated transReplicated;
    public final TransReplicatedBody transReplicatedBody;
    public Tree.MethodDef md;
}
