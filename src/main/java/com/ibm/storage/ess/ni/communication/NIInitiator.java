/*
 * Wraps one socket in Java object serialization: send writes and flushes one object, then blocks
 * until the next object arrives and returns it as the reply. Because send is synchronized,
 * concurrent requests cannot interleave, and isConnectionAlive reuses send with a plain
 * NICommunication as its probe.
 */
package com.ibm.storage.ess.ni.communication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

// The requesting end of a connection: each communication sent is answered by one reply.
public class NIInitiator
{
	private final Socket socket;
	private final ObjectOutputStream out;
	private final ObjectInputStream in;

	public NIInitiator(Socket socket) throws IOException
	{
		this.socket = socket;
		out = new ObjectOutputStream(socket.getOutputStream());
		// the peer's input stream waits for this header
		out.flush();
		in = new ObjectInputStream(socket.getInputStream());
	}

	public synchronized NICommunication send(NICommunication communication) throws IOException, NICommunicationNotSupportedException
	{
		out.writeObject(communication);
		out.flush();
		Object reply;
		try
		{
			reply = in.readObject();
		}
		catch(ClassNotFoundException e)
		{
			throw new NICommunicationNotSupportedException();
		}
		if (!(reply instanceof NICommunication))
		{
			throw new NICommunicationNotSupportedException();
		}
		return (NICommunication) reply;
	}

	public boolean isConnectionAlive()
	{
		try
		{
			send(new NICommunication());
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
