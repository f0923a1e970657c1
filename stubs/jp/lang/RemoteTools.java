/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * Monitors, equality and wait/notify of remote objects, done on their implementations.
 */
public final class RemoteTools {
    private RemoteTools() {
    }

    /** the object whose monitor stands for o */
    static Object monitor(Object o) {
	return o instanceof Remote ? ((Remote)o)._getImpl() : o;
    }

    /** waits, holding impl's monitor, until no other thread holds its remote access */
    static void awaitAccess(RemoteObject_instance_impl impl) {
	synchronized (impl) {
	    while (impl.rmaOwner != null && impl.rmaOwner != Thread.currentThread())
		try {
		    impl.wait();
		} catch (InterruptedException e) {
		    Thread.currentThread().interrupt();
		    throw new IllegalStateException(e);
		}
	}
    }

    /** takes the remote monitor access of r; returns what rmaRelease gives back */
    public static Object rmaAcquire(Remote r) {
	RemoteObject_instance_impl impl = (RemoteObject_instance_impl)r._getImpl();
	synchronized (impl) {
	    awaitAccess(impl);
	    impl.rmaOwner = Thread.currentThread();
	    impl.rmaCount++;
	}
	return impl;
    }

    public static void rmaRelease(Object rma) {
	RemoteObject_instance_impl impl = (RemoteObject_instance_impl)rma;
	synchronized (impl) {
	    if (--impl.rmaCount == 0) {
		impl.rmaOwner = null;
		impl.notifyAll();
	    }
	}
    }

    public static boolean doEquals(Object a, Object b) {
	return monitor(a) == monitor(b);
    }

    public static void doWait(Object o) throws InterruptedException {
	doWait(o, 0);
    }

    public static void doWait(Object o, long millis, int nanos) throws InterruptedException {
	doWait(o, millis + (nanos > 0 ? 1 : 0));
    }

    /** gives up o's monitor or remote access while waiting, as Object.wait does */
    public static void doWait(Object o, long millis) throws InterruptedException {
	Object m = monitor(o);
	if (!(m instanceof RemoteObject_instance_impl)) {
	    m.wait(millis);
	    return;
	}
	RemoteObject_instance_impl impl = (RemoteObject_instance_impl)m;
	Thread me = Thread.currentThread();
	if (impl.rmaOwner != me && !Thread.holdsLock(impl))
	    throw new IllegalMonitorStateException("wait without holding the lock of " + o);
	synchronized (impl) {
	    int count = impl.rmaOwner == me ? impl.rmaCount : 0;
	    if (count > 0) {
		impl.rmaOwner = null;
		impl.rmaCount = 0;
		impl.notifyAll();
	    }
	    impl.wait(millis);
	    awaitAccess(impl);
	    if (count > 0) {
		impl.rmaOwner = me;
		impl.rmaCount = count;
	    }
	}
    }

    public static void doNotify(Object o) {
	Object m = monitor(o);
	synchronized (m) {
	    m.notifyAll();
	}
    }
}
