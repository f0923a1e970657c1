package graph;

/** fields of every kind, a reference to another class that points back, and a transient */
public class Node extends Shape {
    boolean flag;
    byte b;
    char c;
    short s;
    int i;
    long l;
    float f;
    double d;
    String name;
    double[][] grid;
    Edge edge;
    transient int cache;
    transient boolean restored;

    private void restoreAfterUnmarshal() {
        restored = true;
        cache = -1;
    }

    public String toString() {
        return label + " " + corners[2] + " " + flag + " " + b + " " + c + " " + s + " " + i + " " + l + " " + f + " " + d
            + " " + name + " " + grid[1][1] + " " + edge.weight + " back " + (edge.from == this) + " cache " + cache
            + " restored " + restored;
    }
}
