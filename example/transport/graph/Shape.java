package graph;

/** a superclass whose fields are marshalled first */
public class Shape {
    protected String label;
    protected int[] corners = { 1, 2, 3 };

    public Shape() {
    }
}
