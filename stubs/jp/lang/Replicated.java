/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * Marks replicated classes; the lock protocol that translated synchronized blocks call.
 */
public interface Replicated {
    Object __preAcquireExclusiveLock();

    void __postAcquireExclusiveLock(Object token);

    void __preReleaseExclusiveLock(Object token);

    void __postReleaseExclusiveLock(Object token);

    void __collectiveUpdate();

    void __replicatedWait() throws InterruptedException;

    void replicatedNotify();
}
