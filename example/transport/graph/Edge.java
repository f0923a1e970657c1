/*
 * An edge whose from field points back to a Node, giving the two classes a reference cycle.
 */
package graph;

public class Edge {
    int weight;
    Node from;
}
