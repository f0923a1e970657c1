package shapes;

/** a shape with an area */
public interface Shape {
    double area();
    String name();
}
