package gjc.v6.util;

/**
 * The compiler's hash table, used for options and macro scopes.
 */
public class Hashtable<K, V> extends java.util.Hashtable<K, V> {
}
