/*
 * Bit values for symbol kinds, combinable into masks such as TYP | PCK.
 */
package gjc.v6.code;

/**
 * Symbol kinds.
 */
public interface Kinds {
    int PCK = 1, TYP = 2, VAR = 4, MTH = 32;
}
