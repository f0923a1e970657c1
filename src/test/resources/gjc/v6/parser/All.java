/*
 * A compilable class that uses the Java forms the parser must handle, among them generics and
 * wildcards, initializer blocks, nested, inner, local and anonymous classes, labeled loops,
 * switch, try with finally, assert, and the full set of assignment, arithmetic, shift, logical and
 * cast operators. ParserTest reads it as a resource, prints its parse and compiles that print.
 */
package parsed;

import java.util.*;
import java.io.IOException;

/** every form */
public abstract class All<T extends Comparable<T>, U> extends Object implements java.io.Serializable, Cloneable {
    /**
     * The minimum int and long literals compile only with the minus directly on the literal, so
     * the printer must keep them together.
     */
    static final int K = 0x7fffffff, L = -2147483648;
    static final long BIG = -9223372036854775808L;
    /**
     * other[] puts its brackets after the declarator, giving other the type int[][].
     */
    private int[] arr = { 1, 2, 3 }, other[];
    protected transient java.util.Map<String, List<? extends Number>> map = new HashMap<String, List<? extends Number>>();
    char c = '\n', d = '\'', e = '\u0041';
    String s = "a\"b\\c\t";
    float f = 1.5f; double g = 2e3, h = .5;
    static { System.out.println("init"); }
    { arr[0] = 4; }

    /**
     * One constructor chains to the other through this(1), the other calls super() explicitly.
     */
    All() { this(1); }
    All(int x) { super(); }

    interface I extends Runnable, Comparable<I> { int X = 3; void m() throws IOException; }
    static class Nested<V> { V v; <W extends V> W id(W w) { return w; } }
    /**
     * All.this is the qualified form of this for the enclosing instance.
     */
    class Inner { int get() { return All.this.arr[0]; } }

    abstract void abs();

    public static <A> List<A> single(A a) { List<A> l = new ArrayList<A>(); l.add(a); return l; }

    int ops(int a, int b) throws Exception {
        int x = a + b * 2 - (a - b) / 3 % 4;
        x += 1; x -= 2; x *= 3; x /= 4; x %= 5; x &= 6; x |= 7; x ^= 8; x <<= 1; x >>= 1; x >>>= 1;
        x = x << 2 >> 1 >>> 3;
        boolean y = a < b && a <= b || a > b & a >= b | a == b ^ a != b;
        y = !y; x = ~x; x = -x; x = +x; x++; x--; ++x; --x;
        Object o = (Object)"s"; String str = (String)o; long lg = (long)x; int z = (int)-lg;
        y = o instanceof String;
        x = y ? 1 : 2;
        int[][] m2 = new int[3][]; int[] init = new int[] { 1, 2 }; String[][] ss = new String[][] { { "a" } };
        x = m2.length + init[0] + ss[0][0].length();
        // Class literals for a primitive type, an array type, a class, and void.
        Class<?> k = int.class; k = String[].class; k = All.class; k = void.class;
        outer: for (int i = 0, j = 10; i < j; i++, j--) {
            for (;;) { if (i == 3) continue outer; else break outer; }
        }
        while (x > 0) x--;
        do { x++; } while (x < 10);
        // case K uses a constant field as its label, and case 1 falls through to it.
        switch (x) { case 1: case K: x = 2; break; default: x = 3; }
        try { throw new IllegalStateException(); } catch (IllegalStateException ex) { x = 0; } catch (RuntimeException ex) { } finally { x = 1; }
        synchronized (this) { x = 2; }
        Runnable r = new Runnable() { public void run() { } };
        class Local { int v = 5; }
        x = new Local().v;
        // this.new Inner() creates an inner class instance with an explicit outer object.
        Inner in = this.new Inner();
        assert x > 0 : "positive";
        // The else binds to the inner if, the dangling-else case the printer must keep.
        if (x > 0) if (x > 1) x = 1; else x = 2;
        ;
        List<String> list = new ArrayList<String>();
        Map.Entry<String, Integer> ent = null;
        // These parentheses are redundant; ParserTest checks that the print drops them in the ==
        // line below.
        x = (x) + 1;
        y = (a < b) == (b > a);
        return x;
    }
}
