/*
 * Ports of the command connection and the separate event connection.
 */
package com.ibm.storage.ess.ni.communication.common;

public interface NICommunicationConstants
{
	int COMMAND_PORT = 1718;
	int EVENT_PORT = 1719;
}
