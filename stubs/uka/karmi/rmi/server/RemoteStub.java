/* Stand-in for KaRMI, in one JVM: what generated stubs and skeletons call, nothing more. */
package uka.karmi.rmi.server;

/**
 * The base of generated stubs, which call through their ref.
 */
public class RemoteStub implements java.rmi.Remote {
    protected final RemoteRef ref;

    protected RemoteStub(RemoteRef ref) {
	this.ref = ref;
    }

    /** the stub X_KStub of the target's class X, or of its nearest superclass that has one */
    public static java.rmi.Remote toStub(java.rmi.Remote target) throws java.rmi.RemoteException {
	return (java.rmi.Remote)instance(target.getClass(), "_KStub", RemoteRef.class, new RemoteRef(target));
    }

    /** a new object of class k's name plus suffix, for k or its nearest superclass that has one */
    static Object instance(Class<?> k, String suffix, Class<?> param, Object arg) throws java.rmi.RemoteException {
	for (; k != null; k = k.getSuperclass())
	    try {
		Class<?> c = Class.forName(k.getName() + suffix, true, k.getClassLoader());
		return param == null ? c.getConstructor().newInstance() : c.getConstructor(param).newInstance(arg);
	    } catch (ClassNotFoundException e) {
		// try the superclass
	    } catch (ReflectiveOperationException e) {
		throw new java.rmi.StubNotFoundException(k.getName() + suffix, e);
	    }
	throw new java.rmi.StubNotFoundException("no class" + suffix);
    }
}
