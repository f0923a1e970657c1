package gjc.v6.util;

import java.io.PrintStream;

/**
 * Prints messages; errors as "file:line: message", counted in nerrors.
 */
public class Log {
    public final PrintStream out;
    public int nerrors = 0;
    private Name source = Names.empty;

    public Log(PrintStream out) {
	this.out = out;
    }

    /** makes the file errors are reported for the given one, and returns the previous one */
    public Name useSource(Name source) {
	Name prev = this.source;
	this.source = source;
	return prev;
    }

    public void error(int pos, String msg) {
	nerrors++;
	out.println(source + ":" + Position.line(pos) + ": " + msg);
    }

    public void println(String msg) {
	out.println(msg);
    }
}
