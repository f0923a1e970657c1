package gjc.v6;

import java.util.ArrayList;

/**
 * The jp compiler with the switches -bootstrap (compile the jp runtime as written) and -local
 * (generate transport code).
 */
public class JPC extends Main {
    public static boolean mainCompile(String[] args) throws Exception {
	return new JPC().compile(args);
    }

    protected java.util.List<String> flags() {
	java.util.List<String> flags = new ArrayList<String>(super.flags());
	flags.add("-bootstrap");
	flags.add("-local");
	return flags;
    }
}
