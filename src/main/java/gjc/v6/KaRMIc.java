package gjc.v6;

/**
 * Command-line entry point of the KaRMIc compiler.
 */
public class KaRMIc {
    public static boolean mainCompile(String[] args) throws Exception {
	throw new UnsupportedOperationException("KaRMIc");
    }
}
