/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * Marks remote classes; their handles give the implementation object they forward to.
 */
public interface Remote {
    /** the implementation, which lives in this JVM */
    Object _getImpl();
}
