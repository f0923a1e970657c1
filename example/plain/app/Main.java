/*
 * Runs one program through plain Java features that a translator has to keep working: a generic
 * static nested class, an inner class bound to an instance of another class, a generic method, a
 * local class, field shadowing and overload resolution. It also uses collections and sorting. Each
 * result is printed so that runs can be compared.
 */
package app;

import java.util.*;
import shapes.Shape;
import shapes.Shapes;

public class Main {
    static int total = 0;
    int value = 1;

    static class Box<T> {
        private T item;
        Box(T item) { this.item = item; }
        T get() { return item; }
    }

    /**
     * The parameter and the local hide the fields, so only this.value and Main.total reach them;
     * shadow(3) after total = 5 gives 30 + 1 + 5 = 36.
     */
    int shadow(int value) {
        int total = value * 10;
        return total + this.value + Main.total;
    }

    static String describe(int x) { return "int " + x; }
    static String describe(long x) { return "long " + x; }
    static String describe(Object x) { return "object " + x; }

    public static void main(String[] args) {
        List<Shape> list = new ArrayList<Shape>();
        list.add(new Shapes.Square(2));
        Shapes s = new Shapes();
        list.add(s.circle(1));
        // s.new binds the Counter to s, so next() raises s's count to 1 and the circle made from s
        // names itself "circle1".
        Shapes.Counter counter = s.new Counter();
        counter.next();
        // The square's area is 2 * 2 = 4 and the circle's is pi * 1 * 1, about 3.14, so largest
        // returns the square.
        Shape big = Shapes.largest(list);
        System.out.println(Shapes.TITLE + " largest " + big.name() + " " + big.area());
        class Local { int twice(int v) { return v * 2; } }
        System.out.println("local " + new Local().twice(21));
        Box<String> box = new Box<String>("boxed");
        System.out.println(box.get().toUpperCase() + " " + box.get().length());
        total = 5;
        System.out.println("shadow " + new Main().shadow(3));
        // A char argument has no char overload and widens to int, so describe('c') picks
        // describe(int), while 2L picks long and "s" picks Object.
        System.out.println(describe(1) + ", " + describe(2L) + ", " + describe("s") + ", " + describe('c'));
        Map<String, Integer> m = new HashMap<String, Integer>();
        m.put("a", Integer.valueOf(1));
        // The map holds only key "a", so the loop prints "a".length() + 1 = 2.
        Iterator<String> it = m.keySet().iterator();
        while (it.hasNext()) System.out.println(it.next().length() + m.get("a").intValue());
        int[] arr = { 3, 1, 2 };
        Arrays.sort(arr);
        // After sorting, arr[0] is 1, and 1 + 3 is added as ints before println, which prints 4.
        System.out.println(arr[0] + arr.length);
    }
}
