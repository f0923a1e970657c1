package gjc.v6.jp;

/**
 * Generates the members that make a class transportable.
 */
public class TransportableGenerator {
    final Tools tools;

    public TransportableGenerator(Tools tools) {
	this.tools = tools;
    }
}
