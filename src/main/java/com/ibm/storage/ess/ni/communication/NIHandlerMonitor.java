/*
 * NIHandler reports a lost connection or an unsupported object here.
 */
package com.ibm.storage.ess.ni.communication;

public interface NIHandlerMonitor
{
	void handleConnectionProblem(NIHandler handler);

	void handleUnsupportedCommunication(NIHandler handler);
}
