/*
 * Implementations of Shape and a search over them: Square is a static nested class, while Counter
 * and the anonymous circle are tied to an instance and read its count. The circle reads count each
 * time name() runs, so the counter's later calls show in its name.
 */
package shapes;

import java.util.ArrayList;
import java.util.List;

public class Shapes {
    /**
     * SIDES is 4 * 2 - 4 = 4, so TITLE is "shapes:4".
     */
    public static final int SIDES = 4 * 2 - 4;
    public static final String TITLE = "shapes:" + SIDES;
    private int count;

    public static class Square implements Shape {
        private final double side;
        public Square(double side) { this.side = side; }
        public double area() { return side * side; }
        public String name() { return "square"; }
    }

    public class Counter {
        public int next() { return ++count; }
    }

    /**
     * Returns null for an empty list; because the comparison is strict, the first of several equal
     * areas is kept.
     */
    public static <T extends Shape> T largest(List<T> shapes) {
        T best = null;
        for (int i = 0; i < shapes.size(); i++)
            if (best == null || shapes.get(i).area() > best.area())
                best = shapes.get(i);
        return best;
    }

    public Shape circle(final double r) {
        return new Shape() {
            public double area() { return Math.PI * r * r; }
            public String name() { return "circle" + count; }
        };
    }
}
