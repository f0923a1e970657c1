/*
 * A replicated counter that counts the objects constructed in its static instances and formats its
 * state in show.
 */
package counter;

/** a replicated counter */
public class Counter implements jp.lang.Replicated {
    static int instances = 0;
    static final String LABEL = "counter";
    int value;
    String name;

    public Counter(String name) {
        this.name = name;
        instances++;
    }

    public void add(int n) {
        value += n;
    }

    public static int created() {
        return instances;
    }

    public String show() {
        // For counter "a" holding 5 with two counters made, this reads "counter a=5 of 2".
        return LABEL + " " + name + "=" + value + " of " + created();
    }
}
