/*
 * Fills a Node with a value of each field kind, a two-level array and an edge that points back to
 * it. It marshals the node into a byte array and unmarshals a copy, deep-clones it, and counts the
 * references the Patchable walk reports. Each result is printed next to the original, along with
 * checks that the copies are new objects.
 */
package graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Main {
    public static void main(String[] args) throws Exception {
        Node n = new Node();
        n.label = "shape";
        n.flag = true;
        n.b = 1;
        n.c = 'x';
        n.s = 3;
        n.i = 4;
        n.l = 5L;
        n.f = 6.5f;
        n.d = 7.25;
        n.name = "node";
        n.grid = new double[][] { { 0, 1 }, { 2, 3 } };
        n.edge = new Edge();
        n.edge.weight = 9;
        n.edge.from = n;
        // cache is transient, so the copies' printed cache and restored can be set against the
        // original's 42.
        n.cache = 42;
        System.out.println("original     " + n);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        uka.transport.MarshalStream out = new uka.transport.MarshalStream(bytes);
        out.writeObject(n);
        // Flushing before toByteArray puts any bytes the stream still buffers into the array that
        // the unmarshal stream reads.
        out.flush();
        uka.transport.UnmarshalStream in = new uka.transport.UnmarshalStream(new ByteArrayInputStream(bytes.toByteArray()));
        Node m = (Node)in.readObject();
        // The check is true only if the node, its edge and its grid are all distinct objects from
        // the originals.
        System.out.println("unmarshalled " + m + ", new objects " + (m != n && m.edge != n.edge && m.grid != n.grid));
        Node k = (Node)new uka.transport.DeepClone().doDeepClone(n);
        System.out.println("deep clone   " + k + ", new objects " + (k != n && k.edge != n.edge && k.grid[0] != n.grid[0]));
        // An anonymous class may capture only final locals, so the count lives in a one-element
        // array that consume can change.
        final int[] references = { 0 };
        ((uka.patch.Patchable)n).descendReferences(new uka.patch.ReferenceConsumer() {
            public void consume(Object reference) {
                references[0]++;
            }
        });
        System.out.println(bytes.size() + " bytes, " + references[0] + " references");
    }
}
