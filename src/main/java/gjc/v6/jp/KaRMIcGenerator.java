package gjc.v6.jp;

/**
 * Generates KaRMI stubs and skeletons.
 */
public class KaRMIcGenerator {
    /** byte sizes of byte, char, short, int, long, float, double, boolean */
    public static final int[] SIZEOF = { 1, 2, 2, 4, 8, 4, 8, 1 };
    /** index into SIZEOF by type tag */
    public static final int[] IDX = { -1, 0, 1, 2, 3, 4, 5, 6, 7 };
}
