/*
 * Holds run configuration read once from a string option table, together with fixed Name constants
 * and qualified name lists used while generating code. Final fields are filled either by the
 * constructor from the options or by their own initializers, which run in declaration order before
 * the constructor body. checkJPConfig validates that the flags agree when with_karmi is on, and
 * printConfig logs the current values.
 */
package gjc.v6.jp;

import gjc.v6.util.Hashtable;
import gjc.v6.util.List;
import gjc.v6.util.Log;
import gjc.v6.util.Name;

public class RemoteNames {
    /**
     * Returns null when the key is absent, so each rmi.* name field is null unless its option was
     * given.
     */
    public static Name getName(Hashtable<String, String> options, String key) {
	String val = options.get(key);
	if (val != null)
	    return Name.fromString(val);
	else
	    return null;
    }

    public RemoteNames(Hashtable<String, String> options) {
	// These two switches depend only on whether the key is present; any value, even "false", turns
	// them on.
	jp_bootstrap = options.get("-bootstrap") != null;
	local_only = options.get("-local") != null;
	nameRestoreMethod = Name.fromString("restoreAfterUnmarshal");
	// Boolean.valueOf is true only for the text "true" in any case; a missing option or any other
	// value gives false.
	with_karmi = Boolean.valueOf(options.get("jp.with_karmi"));
	jp_with_transport = Boolean.valueOf(options.get("jp.with_transport"));
	jp_with_smarthandles = Boolean.valueOf(options.get("jp.with_smarthandles"));
	karmi_with_transport = Boolean.valueOf(options.get("karmi.with_transport"));
	karmi_with_smartstubs = Boolean.valueOf(options.get("karmi.with_smartstubs"));
	nameKaRMIPackage = getName(options, "rmi.package");
	nameRemote = getName(options, "rmi.class.Remote");
	nameRemoteStub = getName(options, "rmi.class.RemoteStub");
	nameRemoteRef = getName(options, "rmi.class.RemoteRef");
	nameRemoteSkeleton = getName(options, "rmi.class.RemoteSkeleton");
	nameRemoteException = getName(options, "rmi.class.RemoteException");
    }

    public final boolean local_only;
    public final boolean with_karmi;
    public final boolean karmi_with_transport;
    public final boolean karmi_with_smartstubs;

    public final boolean jp_with_transport;
    public final boolean jp_with_smarthandles;
    public final boolean jp_bootstrap;

    public final Name nameKaRMIPackage;
    public final Name nameRemote;
    public final Name nameRemoteStub;
    public final Name nameRemoteRef;
    public final Name nameRemoteSkeleton;
    public final Name nameRemoteException;

    /**
     * Assigned in the constructor even though it does not depend on the options.
     */
    public final Name nameRestoreMethod;

    public static final Name writeObjectMethod = Name.fromString("writeObject"); 
    public static final Name readObjectMethod = Name.fromString("readObject");

    /**
     * prints the current configuration
     */
    public void printConfig(Log log) {
	log.println("Configuration options:");
	log.println("  with_karmi=" + with_karmi);
	log.println("  jp_with_transport=" + jp_with_transport);
	log.println("  jp_with_smarthandles=" + jp_with_smarthandles);
	log.println("  karmi_with_transport=" + karmi_with_transport);
	log.println("  karmi_with_smartstubs=" + karmi_with_smartstubs);
	log.println("  nameKaRMIPackage=" + nameKaRMIPackage);
	log.println("  nameRemote=" + nameRemote);
	log.println("  nameRemoteStub=" + nameRemoteStub);
	log.println("  nameRemoteRef=" + nameRemoteRef);
	log.println("  nameRemoteSkeleton=" + nameRemoteSkeleton);
	log.println("  nameRemoteException=" + nameRemoteException);
    }

    /**
     * This method checks if the current configuration is consistent
     * with the KaRMI implementation.
     */
    public void checkJPConfig() {
	// The agreement checks run only with KaRMI enabled; with with_karmi false any combination is
	// accepted. A mismatch throws ConfigurationException rather than logging.
	if (with_karmi) {
	    if (jp_with_smarthandles != karmi_with_smartstubs) {
		throw new ConfigurationException("jp_with_smarthandles=" + jp_with_smarthandles+ " " +
						 "does not match karmi_with_smartstubs=" + karmi_with_smartstubs + ". " +
						 "Make sure, the correct version of karmi.jar is in your CLASSPATH.");
	    }
	    if (jp_with_transport != karmi_with_transport) {
		throw new ConfigurationException("jp_with_transport=" + jp_with_transport+ " " +
						 "does not match karmi_with_transport=" + karmi_with_transport + ". " +
						 "Make sure, the correct version of karmi.jar is in your CLASSPATH.");
	    }
	}
    }


    // javadoc doctags
    public final Name docTagAt = Name.fromString("at");
    public final Name docTagMerge = Name.fromString("merge");
    public final Name docTagEmbedded = Name.fromString("embedded");

    public final Name _thisVariable = Name.fromString("_this");
    public final Name _syncedObjectVariablePrefix = Name.fromString("_syncedObject");
    
    public final Name _testlockMethod = Name.fromString("_testlock");

    public final Name waitMethod = Name.fromString("wait");
    public final Name notifyMethod = Name.fromString("notify");
    public final Name notifyAllMethod = Name.fromString("notifyAll");
    public final Name getClassMethod = Name.fromString("getClass");
    public final Name finalizeMethod = Name.fromString("finalize");
    public final Name doWaitMethod = Name.fromString("doWait");
    public final Name doNotifyMethod = Name.fromString("doNotify");

    public final Name _ClassType_Method = Name.fromString("_ClassType_");
    public final Name instanceIntfSuffix = Name.fromString("_instance_intf");
    public final Name instanceImplSuffix = Name.fromString("_instance_impl");
    public final Name classIntfSuffix = Name.fromString("_class_intf");
    public final Name classImplSuffix = Name.fromString("_class_impl");
    public final Name getMethodSuffix = Name.fromString("_get_");
    public final Name setMethodSuffix = Name.fromString("_set_");
    public final Name incMethodSuffix = Name.fromString("_inc_");
    /**
     * Each of these lists is built with Name.fromString(...).toList() from a dotted name.
     */
    public final List<Name> rootHandle = Name.fromString("jp.lang.RemoteObject").toList();
    /**
     * Made by joining rootHandle back into one dotted name, appending the suffix and converting
     * the result to a list. This needs rootHandle and the suffix fields to be initialized first,
     * which their earlier declarations ensure.
     */
    public final List<Name> rootInstanceIntf = toName(rootHandle).append(instanceIntfSuffix).toList();
    public final List<Name> rootInstanceImpl = toName(rootHandle).append(instanceImplSuffix).toList();
    public final List<Name> rootClassIntf = toName(rootHandle).append(classIntfSuffix).toList();
    public final List<Name> rootClassImpl = toName(rootHandle).append(classImplSuffix).toList();
    public final List<Name> rmaAcquire = Name.fromString("jp.lang.RemoteTools.rmaAcquire").toList();
    public final List<Name> rmaRelease = Name.fromString("jp.lang.RemoteTools.rmaRelease").toList();
    public final List<Name> remoteTools = Name.fromString("jp.lang.RemoteTools").toList();
    public final List<Name> doEqualsMethod = Name.fromString("jp.lang.RemoteTools.doEquals").toList();
	

    /**
     * Joins the list elements with '.' in order, so a list [jp, lang, RemoteObject] becomes
     * jp.lang.RemoteObject.
     */
    public static Name toName(List<Name> l) {
	StringBuffer type = new StringBuffer();
	if (l.nonEmpty()) {
	    type.append(l.head.toString());
	    for (l=l.tail; l.nonEmpty(); l=l.tail) {
		type.append('.').append(l.head.toString());
	    }
	}
	return Name.fromString(type.toString());
    }

}
