/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of the handles of remote classes: forwards to an implementation in this JVM.
 */
public class RemoteObject implements Remote {
    protected RemoteObject_instance_intf _impl;

    /** a handle whose implementation its constructor makes */
    protected RemoteObject(RemoteObject_instance_impl noImpl) {
    }

    public Object _getImpl() {
	return _impl;
    }
}
