package gjc.v6;

/**
 * Command-line entry point of the RetroTransport compiler.
 */
public class RetroTransport {
    public static boolean mainCompile(String[] args) throws Exception {
	throw new UnsupportedOperationException("RetroTransport");
    }
}
