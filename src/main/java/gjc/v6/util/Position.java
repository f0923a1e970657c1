package gjc.v6.util;

/**
 * A source position is encoded as line << 10 | column; 0 means no position.
 */
public class Position {
    public static int make(int line, int column) {
	return line << 10 | column;
    }

    public static int line(int pos) {
	return pos >>> 10;
    }

    public static int column(int pos) {
	return pos & 1023;
    }
}
