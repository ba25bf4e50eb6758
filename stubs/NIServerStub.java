// A plain stand-in for the storage server's network interface, which these machines lack.
// It speaks the client's protocol for one client at a time: commands on COMMAND_PORT, events on EVENT_PORT.
import com.ibm.storage.ess.ni.command.NICommand;
import com.ibm.storage.ess.ni.command.security.NIAuthenticationCommand;
import com.ibm.storage.ess.ni.communication.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.common.NICommunicationConstants;
import com.ibm.storage.ess.ni.communication.common.NIReconnectionCommunication;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedAccessException;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NIServerStub implements NICommunicationConstants
{
	private final String user;
	private final String password;
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private final List<Thread> listeners = new CopyOnWriteArrayList<>();
	// each session's event connection, by its token
	private final Map<NIClientConnectionToken, ObjectOutputStream> eventConnections = new ConcurrentHashMap<>();
	private volatile NIClientConnectionToken lastAuthenticated;

	public NIServerStub(String user, String password) throws IOException
	{
		this.user = user;
		this.password = password;
		listen(COMMAND_PORT, true);
		listen(EVENT_PORT, false);
	}

	public static void main(String[] args) throws IOException
	{
		new NIServerStub(args[0], args[1]);
		System.out.println("NIServerStub listening on ports " + COMMAND_PORT + " and " + EVENT_PORT);
	}

	public void stop() throws IOException, InterruptedException
	{
		for (Closeable c : open)
		{
			c.close();
		}
		// a port is free only once its blocked accept has returned
		for (Thread listener : listeners)
		{
			listener.join();
		}
	}

	private void listen(int port, boolean commands) throws IOException
	{
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		open.add(server);
		Thread listener = new Thread(() ->
		{
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					open.add(socket);
					new Thread(() -> serve(socket, commands)).start();
				}
			}
			catch(IOException e)
			{
				// stopped
			}
		});
		listeners.add(listener);
		listener.start();
	}

	private void serve(Socket socket, boolean commands)
	{
		try
		{
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			if (commands)
			{
				serveCommands(new ObjectInputStream(socket.getInputStream()), out);
			}
			else
			{
				// the event connection belongs to the session that authenticated last
				NIClientConnectionToken token = lastAuthenticated;
				eventConnections.put(token, out);
				synchronized(out)
				{
					out.writeObject(token);
					out.flush();
				}
			}
		}
		catch(IOException | ClassNotFoundException e)
		{
			// the client went away
		}
	}

	private void serveCommands(ObjectInputStream in, ObjectOutputStream out) throws IOException, ClassNotFoundException
	{
		NIClientConnectionToken token = null;
		boolean authenticated = false;
		while (true)
		{
			Object received = in.readObject();
			if (received instanceof NIReconnectionCommunication && eventConnections.containsKey(((NIReconnectionCommunication) received).getToken()))
			{
				token = ((NIReconnectionCommunication) received).getToken();
			}
			else if (received instanceof NIAuthenticationCommand)
			{
				NIAuthenticationCommand command = (NIAuthenticationCommand) received;
				NIAuthenticationInfo info = command.getAuthenticationInfo();
				authenticated = info != null && user.equals(info.getUser()) && password.equals(info.getPassword());
				if (authenticated)
				{
					token = token == null ? new NIClientConnectionToken(UUID.randomUUID().toString()) : token;
					command.setToken(token);
					lastAuthenticated = token;
				}
				else
				{
					command.setException(new NIUnauthorizedAccessException());
				}
			}
			else if (received instanceof NICommand && !authenticated)
			{
				((NICommand) received).setException(new NIUnauthorizedAccessException());
			}
			else if (received instanceof NICommand)
			{
				// carried out: the command is also this session's event
				ObjectOutputStream events = eventConnections.get(token);
				if (events != null)
				{
					synchronized(events)
					{
						events.writeObject(received);
						events.flush();
					}
				}
			}
			out.writeObject(received);
			out.flush();
		}
	}
}
