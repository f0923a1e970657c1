/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of the class objects of remote classes, which hold their static members.
 */
public class RemoteObject_class_impl implements RemoteObject_class_intf {
}
