/*
 * Shared singleton that opens plain TCP sockets; createNewSocket connects at once and throws
 * IOException when the host refuses or is unreachable.
 */
package com.ibm.storage.ess.ni.communication.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NIConnectionFactory
{
	private static final NIConnectionFactory factory = new NIConnectionFactory();

	public static NIConnectionFactory getConnectionFactory()
	{
		return factory;
	}

	public Socket createNewSocket(InetAddress server, int port) throws IOException
	{
		return new Socket(server, port);
	}
}
