package gjc.v6.code;

/**
 * Type tags; the primitive tags come first, in widening order.
 */
public interface TypeTags {
    int BYTE = 1, CHAR = 2, SHORT = 3, INT = 4, LONG = 5, FLOAT = 6, DOUBLE = 7, BOOLEAN = 8,
	VOID = 9, CLASS = 10, ARRAY = 11, METHOD = 12, PACKAGE = 13, BOT = 14, TYPEVAR = 15;
}
