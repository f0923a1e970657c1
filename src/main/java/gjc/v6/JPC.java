package gjc.v6;

/**
 * Command-line entry point of the JPC compiler.
 */
public class JPC extends Main {
    public static boolean mainCompile(String[] args) throws Exception {
	throw new UnsupportedOperationException("JPC");
    }
}
