/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * Run-time checks of synchronization on replicated objects.
 */
public final class RuntimeEnvironment {
    private RuntimeEnvironment() {
    }

    /** o as a replicated object; fails with message if it is none */
    public static Replicated cast2ReplicatedObject(Object o, String message) {
	if (!(o instanceof Replicated))
	    throw new IllegalMonitorStateException(message);
	return (Replicated)o;
    }

    /** fails with message if o is a replicated object */
    public static void isNotReplicatedObject(Object o, String message) {
	if (o instanceof Replicated)
	    throw new IllegalMonitorStateException(message);
    }
}
