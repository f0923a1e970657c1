package gjc.v6;

/**
 * Command-line entry point of the Main compiler.
 */
public class Main {
    public static boolean mainCompile(String[] args) throws Exception {
	throw new UnsupportedOperationException("Main");
    }
}
