/*
 * A singly linked list whose cells can be shared and changed in place. The constructors and
 * prepend add at the front, while ListBuffer appends by filling the end cell.
 */
package gjc.v6.util;

/**
 * A linked list with public, mutable cells; the empty list is a cell whose tail is null.
 */
public class List<A> implements Iterable<A> {
    public A head;
    public List<A> tail;

    public List() {
    }

    public List(A head) {
	this(head, new List<A>());
    }

    public List(A head, List<A> tail) {
	this.head = head;
	this.tail = tail;
    }

    public static <A> List<A> make(A x) {
	return new List<A>(x);
    }

    public static <A> List<A> make(A x, A y) {
	return new List<A>(x, new List<A>(y));
    }

    public static <A> List<A> make(A x, A y, A z) {
	return new List<A>(x, make(y, z));
    }

    /** n times the element x */
    public static <A> List<A> make(int n, A x) {
	// Prepends x n times onto an empty list. An n of 0 or less gives the empty list; make(2, x)
	// gives x,x.
	List<A> l = new List<A>();
	while (n-- > 0)
	    l = new List<A>(x, l);
	return l;
    }

    /**
     * Emptiness is tested on tail, not head, so a cell holding a null element still counts as an
     * element.
     */
    public boolean isEmpty() {
	return tail == null;
    }

    public boolean nonEmpty() {
	return tail != null;
    }

    public int length() {
	int n = 0;
	for (List<A> l = this; l.nonEmpty(); l = l.tail)
	    n++;
	return n;
    }

    public List<A> prepend(A x) {
	return new List<A>(x, this);
    }

    /**
     * Equal only if every element matches in order and both lists end together.
     */
    public boolean equals(Object other) {
	if (!(other instanceof List))
	    return false;
	List<?> l = this, m = (List<?>)other;
	for (; l.nonEmpty() && m.nonEmpty(); l = l.tail, m = m.tail)
	    if (l.head == null ? m.head != null : !l.head.equals(m.head))
		return false;
	return l.isEmpty() && m.isEmpty();
    }

    public int hashCode() {
	int h = 1;
	for (A x : this)
	    h = 31 * h + (x == null ? 0 : x.hashCode());
	return h;
    }

    public java.util.Iterator<A> iterator() {
	return new java.util.Iterator<A>() {
	    List<A> l = List.this;
	    public boolean hasNext() {
		return l.nonEmpty();
	    }
	    public A next() {
		A x = l.head;
		l = l.tail;
		return x;
	    }
	};
    }

    /**
     * Joins the elements with commas and no brackets, so a list of a and b prints as a,b.
     */
    public String toString() {
	StringBuilder b = new StringBuilder();
	for (List<A> l = this; l.nonEmpty(); l = l.tail)
	    b.append(l == this ? "" : ",").append(l.head);
	return b.toString();
    }
}
