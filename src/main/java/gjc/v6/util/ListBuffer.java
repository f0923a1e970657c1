/*
 * Appends by filling the empty end cell and attaching a new one. toList returns those same cells,
 * so later appends also extend lists already returned.
 */
package gjc.v6.util;

/**
 * Builds a List by appending at its end.
 */
public class ListBuffer<A> {
    private List<A> first = new List<A>();
    private List<A> last = first;
    private int count = 0;

    public ListBuffer<A> append(A x) {
	last.head = x;
	last.tail = new List<A>();
	last = last.tail;
	count++;
	return this;
    }

    public ListBuffer<A> appendList(List<A> xs) {
	for (; xs.nonEmpty(); xs = xs.tail)
	    append(xs.head);
	return this;
    }

    public int length() {
	return count;
    }

    public List<A> toList() {
	return first;
    }
}
