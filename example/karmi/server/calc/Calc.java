/*
 * A calculator whose mix, scale, join and check each add one to calls before they work, while
 * count reads the field and reset sets it to zero; Client calls it through a stub.
 */
package calc;

import java.io.IOException;

/** a remote calculator, called through a KaRMI stub */
public class Calc implements jp.lang.Remote {
    int calls;

    public String mix(byte b, short s, char c, int i, long l, float f, double d, boolean z) {
        calls++;
        return b + " " + s + " " + c + " " + i + " " + l + " " + f + " " + d + " " + z;
    }

    public double scale(double d, int times) {
        calls++;
        return d * times;
    }

    public String join(String[] parts, Object separator) {
        calls++;
        // Starting from parts[0], an empty array throws ArrayIndexOutOfBoundsException; parts
        // {"a","b","c"} with separator "+" give "a+b+c", and the separator is concatenated through
        // its toString.
        String s = parts[0];
        for (int i = 1; i < parts.length; i++)
            s = s + separator + parts[i];
        return s;
    }

    public int check(int v) throws IOException {
        calls++;
        if (v < 0)
            throw new IOException("negative " + v);
        return v;
    }

    public void reset() {
        calls = 0;
    }

    public int count() {
        return calls;
    }
}
