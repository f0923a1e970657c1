/*
 * Runs the KaRMIc task steps but with the RetroTransport adapter.
 */
package gjc.ant;

import org.apache.tools.ant.taskdefs.rmic.RmicAdapter;

public class RetroTransport extends KaRMIc {

    protected RmicAdapter createRmicAdapter() {
	return new RetroTransportAdapter();
    }
}
