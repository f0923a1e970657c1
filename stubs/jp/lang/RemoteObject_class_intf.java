/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of the interfaces of the class parts of remote classes.
 */
public interface RemoteObject_class_intf extends java.rmi.Remote {
}
