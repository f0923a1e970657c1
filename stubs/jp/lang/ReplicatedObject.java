/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * The root of replicated classes. In this JVM an object has one replica; the exclusive lock is
 * its monitor together with the thread recorded as holding it, and a collective update counts.
 */
public class ReplicatedObject implements Replicated, java.io.Serializable {
    /** the thread holding the exclusive lock and how often it entered it */
    private transient Thread exclusiveOwner;
    private transient int exclusiveDepth;
    /** collective updates made so far */
    public transient int collectiveUpdates;

    /** called before the monitor is entered; the token is handed to the other steps */
    public Object __preAcquireExclusiveLock() {
	return Thread.currentThread();
    }

    /** called holding the monitor: records the token's thread as the owner */
    public void __postAcquireExclusiveLock(Object token) {
	if (exclusiveOwner != null && exclusiveOwner != token)
	    throw new IllegalMonitorStateException("exclusive lock of " + this + " is held by " + exclusiveOwner);
	exclusiveOwner = (Thread)token;
	exclusiveDepth++;
    }

    /** called holding the monitor, before it is left */
    public void __preReleaseExclusiveLock(Object token) {
	if (exclusiveOwner != token)
	    throw new IllegalMonitorStateException("exclusive lock of " + this + " is not held by " + token);
	if (--exclusiveDepth == 0)
	    exclusiveOwner = null;
    }

    /** called after the monitor is left */
    public void __postReleaseExclusiveLock(Object token) {
    }

    public void __collectiveUpdate() {
	collectiveUpdates++;
    }

    /** waits holding the monitor; the exclusive lock is given up meanwhile and taken back */
    public void __replicatedWait() throws InterruptedException {
	Thread owner = exclusiveOwner;
	int depth = exclusiveDepth;
	exclusiveOwner = null;
	exclusiveDepth = 0;
	try {
	    wait();
	} finally {
	    exclusiveOwner = owner;
	    exclusiveDepth = depth;
	}
    }

    public void replicatedNotify() {
	notifyAll();
    }

    /** the thread holding the exclusive lock, or null */
    public Thread exclusiveOwner() {
	return exclusiveOwner;
    }
}
