package gjc.v6.jp;

/**
 * The jp and KaRMI configurations don't agree.
 */
public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
	super(message);
    }
}
