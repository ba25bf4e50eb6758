/*
 * NIHeartbeatThread reports a dead command connection here, once per run.
 */
package com.ibm.storage.ess.ni.communication.client;

public interface NIHeartbeatMonitor
{
	void handleConnectionProblem(NIHeartbeatThread heartbeat);
}
