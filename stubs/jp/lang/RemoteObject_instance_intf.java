/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of the interfaces of the instance parts of remote classes.
 */
public interface RemoteObject_instance_intf extends java.rmi.Remote {
}
