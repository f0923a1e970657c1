package gjc.v6.jp;

import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.Name;

/**
 *  extends RemoteNames for names in replicated objects
 */

public class ReplicatedNames extends RemoteNames {

	public final Name rootReplicatedClass = Name.fromString("uka.karmi.rmi.server.ReplicatedObject");
	public final Name JPReplicatedObject  = Name.fromString("jp.lang.ReplicatedObject");
	/**
	 * Joins the inherited rootHandle into one Name with RemoteNames.toName, appends
	 * classImplSuffix and turns the result back into a List<Name>. This is the only field here
	 * that depends on superclass state.
	 */
	public final List<Name> rootClassImpl       = RemoteNames.toName(rootHandle).append(classImplSuffix).toList();
	public final Name nameFactoryMethod   = Name.fromString("__getSingleton");
	public final Name nameIOException     = Name.fromString("java.io.IOException");
	public final Name nameClassNotFoundException = Name.fromString("java.lang.ClassNotFoundException");
	public final Name lock                = Name.fromString("_lock");
	public final Name refClassImpl        = Name.fromString("_myClassImpl");
	public final Name returnValue         = Name.fromString("_returnValue");

	/**
	 * The lock, update and wait hooks come in pairs, one plain and one with a "__" prefix. Each
	 * spelling is its own Name, so code that looks up one form will not match the other.
	 */
	public final Name preAcquireExclusiveLock   = Name.fromString("preAcquireExclusiveLock");
	public final Name postAcquireExclusiveLock  = Name.fromString("postAcquireExclusiveLock");
	public final Name preReleaseExclusiveLock   = Name.fromString("preReleaseExclusiveLock");
	public final Name postReleaseExclusiveLock  = Name.fromString("postReleaseExclusiveLock");
	public final Name __preAcquireExclusiveLock = Name.fromString("__preAcquireExclusiveLock");
	public final Name __postAcquireExclusiveLock= Name.fromString("__postAcquireExclusiveLock");
	public final Name __preReleaseExclusiveLock = Name.fromString("__preReleaseExclusiveLock");
	public final Name __postReleaseExclusiveLock= Name.fromString("__postReleaseExclusiveLock");
	public final Name exclusiveUpdate           = Name.fromString("exclusiveUpdate");
	public final Name __exclusiveUpdate         = Name.fromString("__exclusiveUpdate");
	public final Name collectiveUpdate          = Name.fromString("collectiveUpdate");
	public final Name __collectiveUpdate        = Name.fromString("__collectiveUpdate");
	public final Name replicatedWait            = Name.fromString("replicatedWait");
	public final Name __replicatedWait          = Name.fromString("__replicatedWait");
	public final Name replicatedNotify          = Name.fromString("replicatedNotify");
	public final Name __new		                = Name.fromString("__new");
	public final Name javaClass		            = Name.fromString("class");

	/**
	 * None of the literal names below depend on properties. The map is only passed on to
	 * RemoteNames.
	 */
	public ReplicatedNames(Hashtable<String,String> properties) {
		super(properties);
	}
}
