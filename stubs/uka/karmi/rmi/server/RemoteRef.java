/* Stand-in for KaRMI, in one JVM: what generated stubs and skeletons call, nothing more. */
package uka.karmi.rmi.server;

/**
 * Delivers the calls of a stub to the skeleton of its target object, which lives in this JVM.
 * What the target throws comes back in a java.rmi.ServerException.
 */
public class RemoteRef {
    private final java.rmi.Remote target;
    private final RemoteSkeleton skeleton;

    public RemoteRef(java.rmi.Remote target) throws java.rmi.RemoteException {
	this.target = target;
	this.skeleton = (RemoteSkeleton)RemoteStub.instance(target.getClass(), "_KSkel", null, null);
    }

    public Object invoke(java.rmi.Remote stub, int method, byte[] basic, Object[] objects) throws java.rmi.RemoteException {
	try {
	    return skeleton.dispatch(target, method, basic.clone(), objects.clone());
	} catch (Exception e) {
	    throw new java.rmi.ServerException("call " + method + " of " + target.getClass().getName() + " failed", e);
	}
    }
}
