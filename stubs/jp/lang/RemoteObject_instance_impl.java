/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of the implementations of remote objects. Besides its Java monitor, an
 * implementation has a remote monitor access (RemoteTools.rmaAcquire), which excludes other
 * threads from its monitor while held.
 */
public class RemoteObject_instance_impl implements RemoteObject_instance_intf {
    /** the handle */
    protected RemoteObject _this;
    /** the thread holding the remote monitor access, and how many times */
    Thread rmaOwner;
    int rmaCount;

    public RemoteObject_instance_impl(RemoteObject _this) {
	this._this = _this;
    }

    /** called holding this object's monitor: waits while another thread holds its remote access */
    public void _testlock() {
	RemoteTools.awaitAccess(this);
    }
}
