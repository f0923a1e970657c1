/* Stand-in for the jp runtime, in one JVM: what translated programs call, nothing more. */
package jp.lang;

/**
 * A node objects are created on; in this JVM every node is local.
 */
public class Node implements java.io.Serializable {
    public final int id;

    private Node(int id) {
	this.id = id;
    }

    public static Node getNode(int id) {
	return new Node(id);
    }
}
