package gjc.v6.code;

/**
 * Modifier bits: the Java modifiers and the jp synchronization and replication bits.
 */
public interface Flags {
    int PUBLIC = 1, PRIVATE = 1 << 1, PROTECTED = 1 << 2, STATIC = 1 << 3, FINAL = 1 << 4,
	SYNCHRONIZED = 1 << 5, VOLATILE = 1 << 6, TRANSIENT = 1 << 7, NATIVE = 1 << 8,
	INTERFACE = 1 << 9, ABSTRACT = 1 << 10, STRICTFP = 1 << 11;
    int REPLICATED = 0x2000000, COLLECTIVE = 0x4000000, EXCLUSIVE = 0x8000000, SHARED = 0x10000000;
}
