/* Stand-in for KaRMI, in one JVM: what generated stubs and skeletons call, nothing more. */
package uka.karmi.rmi.server;

/**
 * Unpacks a call and makes it on the target object.
 */
public interface RemoteSkeleton {
    Object dispatch(java.rmi.Remote target, int method, byte[] basic, Object[] objects) throws Exception;
}
