/*
 * Reader thread for one socket: it deserializes objects in an endless loop and passes each
 * NICommunication to the current executor, sending anything else, objects of unloadable classes
 * included, to the monitor as unsupported. Only an IOException ends the loop, and it reaches the
 * monitor unless close() ran first.
 */
package com.ibm.storage.ess.ni.communication;

import com.ibm.storage.ess.ni.client.services.NIEventExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

// Reads the communications that the server sends on a connection and hands each to its executor.
public class NIHandler extends Thread
{
	private final Socket socket;
	private final NIHandlerMonitor monitor;
	/**
	 * Volatile so that a setExecutor call from another thread applies from the next object read.
	 */
	private volatile NIEventExecutor executor;
	private volatile boolean closed = false;

	public NIHandler(Socket socket, NIEventExecutor executor, NIHandlerMonitor monitor)
	{
		this.socket = socket;
		this.executor = executor;
		this.monitor = monitor;
		setDaemon(true);
	}

	public void setExecutor(NIEventExecutor executor)
	{
		this.executor = executor;
	}

	public void run()
	{
		try
		{
			// Creating the stream blocks until the peer's serialization header arrives.
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true)
			{
				Object received;
				try
				{
					received = in.readObject();
				}
				catch(ClassNotFoundException e)
				{
					received = null;
				}
				if (received instanceof NICommunication)
				{
					executor.eventReceived((NICommunication) received);
				}
				else
				{
					monitor.handleUnsupportedCommunication(this);
				}
			}
		}
		catch(IOException e)
		{
			// a connection that close() ended is no problem
			if (!closed)
			{
				monitor.handleConnectionProblem(this);
			}
		}
	}

	public void close() throws IOException
	{
		closed = true;
		socket.close();
	}
}
