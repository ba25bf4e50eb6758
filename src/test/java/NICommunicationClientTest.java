/*
 * JUnit tests that start a fresh NIServerStub with user admin and password secret before each test
 * and stop it afterwards, then drive NICommunicationClient through connect, send, executor
 * changes, disconnect, heartbeat and command-connection recovery, server loss and unsupported
 * objects. Recorder queues every callback, so a test can wait up to five seconds for the next one
 * or show silence with a 200 ms poll. Private client fields are read by reflection, so renaming
 * them breaks these tests.
 */
import com.ibm.storage.ess.ni.client.services.NIEventExecutor;
import com.ibm.storage.ess.ni.command.NICommand;
import com.ibm.storage.ess.ni.communication.NICommunication;
import com.ibm.storage.ess.ni.communication.NIHandler;
import com.ibm.storage.ess.ni.communication.NIInitiator;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.communication.client.NIHeartbeatThread;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

// Runs the client against the stand-in server on this machine's ports 1718 and 1719.
public class NICommunicationClientTest
{
	private NIServerStub stub;
	/**
	 * Recorder shared as the executor of every client that client() builds.
	 */
	private final Recorder a = new Recorder();

	@Before
	public void startServer() throws Exception
	{
		stub = new NIServerStub("admin", "secret");
	}

	@After
	public void stopServer() throws Exception
	{
		stub.stop();
	}

	@Test
	public void connectSendsCommandsAndHandsOnTheirEvents() throws Exception
	{
		NICommunicationClient client = connect("secret");
		// The stub echoes each command as its reply and also writes it to the session's event
		// connection, so the same command reaches the recorder as an event.
		assertTrue(client.send(new NICommand()) instanceof NICommand);
		assertTrue(a.next() instanceof NICommand);
		client.disconnect();
	}

	@Test
	public void connectFailsOnWrongPasswordAndWithoutServer() throws Exception
	{
		NICommunicationClient rejected = client("wrong");
		assertThrows(NIAuthenticationFailureException.class, rejected::connect);
		// a failed connect leaves no command connection open and refuses sends
		assertFalse(rejected.checkConnection());
		assertThrows(NIUnavailableServerException.class, () -> rejected.send(new NICommand()));
		// Stopping closes the stub's sockets and joins its listeners, so the second client finds
		// nothing listening on the ports.
		stub.stop();
		NICommunicationClient offline = client("secret");
		assertThrows(NIUnavailableServerException.class, offline::connect);
		assertThrows(NIUnavailableServerException.class, () -> offline.send(new NICommand()));
	}

	@Test
	public void setExecutorMovesTheEventsOfAConnectedClient() throws Exception
	{
		NICommunicationClient client = connect("secret");
		Recorder b = new Recorder();
		client.setExecutor(b);
		client.send(new NICommand());
		assertTrue(b.next() instanceof NICommand);
		// Nothing arriving at a within 200 ms shows that after setExecutor the event went only to
		// b.
		assertNull(a.calls.poll(200, TimeUnit.MILLISECONDS));
		client.disconnect();
	}

	@Test
	public void disconnectEndsTheConnectionsAndRefusesSends() throws Exception
	{
		NICommunicationClient client = connect("secret");
		assertTrue(client.checkConnection());
		client.disconnect();
		assertFalse(client.checkConnection());
		assertThrows(NIUnavailableServerException.class, () -> client.send(new NICommand()));
		// the event connection that disconnect closed is not reported as lost
		assertNull(a.calls.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void heartbeatReportsADeadConnectionOnceAndTheClientRejoinsItsSession() throws Exception
	{
		NICommunicationClient client = connect("secret");
		NIInitiator initiator = (NIInitiator) field(client, "commandInitiator");
		// A 50 ms interval makes the thread probe after every 50 ms of silence; the client itself
		// is passed as the heartbeat monitor.
		NIHeartbeatThread heartbeat = new NIHeartbeatThread(initiator, 50, client);
		heartbeat.start();
		// Several intervals pass with successful probes, so the thread must still be alive.
		Thread.sleep(300);
		assertTrue(heartbeat.isAlive());
		// With the socket closed, the next probe fails, so the thread should report to the client
		// and end within the five-second join.
		initiator.close();
		heartbeat.join(5000);
		assertFalse(heartbeat.isAlive());
		// The client must have replaced the closed initiator with a new one.
		assertNotSame(initiator, field(client, "commandInitiator"));
		// the event still comes on the first event connection, so the session was rejoined
		client.send(new NICommand());
		assertTrue(a.next() instanceof NICommand);
		// with the event connection closed quietly, only the heartbeat finds the server gone
		((NIHandler) field(client, "eventHandler")).close();
		// Because it starts only after stub.stop, this heartbeat's probes meet a dead server and
		// trigger the client's handling.
		heartbeat = new NIHeartbeatThread((NIInitiator) field(client, "commandInitiator"), 50, client);
		stub.stop();
		heartbeat.start();
		heartbeat.join(5000);
		// the heartbeat's disconnect ran to its end
		assertNull(field(client, "commandInitiator"));
	}

	@Test
	public void sendRecoversALostCommandConnection() throws Exception
	{
		NICommunicationClient client = connect("secret");
		((NIInitiator) field(client, "commandInitiator")).close();
		// The test expects the first send on the closed socket to fail with reason 0 and the next
		// one to succeed, with its event still reaching a.
		NIServerException e = assertThrows(NIServerException.class, () -> client.send(new NICommand()));
		assertEquals("reason 0", e.getMessage());
		assertTrue(client.send(new NICommand()) instanceof NICommand);
		assertTrue(a.next() instanceof NICommand);
		client.disconnect();
	}

	@Test
	public void serverGoingAwayIsReportedAndSendsAreRefused() throws Exception
	{
		NICommunicationClient client = connect("secret");
		stub.stop();
		// Stopping also closes the stub's accepted sockets, and the recorder must see eventLost
		// before connectionLost.
		assertEquals("eventLost", a.next());
		assertEquals("connectionLost", a.next());
		// the event handler's thread ends once its disconnect has run
		((NIHandler) field(client, "eventHandler")).join(5000);
		// After that disconnect the client holds no heartbeat thread.
		assertNull(field(client, "heartbeatThread"));
		assertThrows(NIUnavailableServerException.class, () -> client.send(new NICommand()));
	}

	@Test
	public void unsupportedCommunicationIsReportedAsEventUnknown() throws Exception
	{
		// Port 0 takes any free loopback port; a backlog of 1 is enough for the single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// Null authentication info is enough since connect is never called; the client serves
			// only as the handler's monitor.
			NICommunicationClient client = new NICommunicationClient(server.getInetAddress(), a, null);
			new NIHandler(new Socket(server.getInetAddress(), server.getLocalPort()), a, client).start();
			ObjectOutputStream out = new ObjectOutputStream(server.accept().getOutputStream());
			// A String is not an NICommunication, so the handler reports it to the client as
			// unsupported, which must reach a as eventUnknown.
			out.writeObject("not a communication");
			out.flush();
			assertEquals("eventUnknown", a.next());
		}
	}

	private NICommunicationClient client(String password)
	{
		return new NICommunicationClient(InetAddress.getLoopbackAddress(), a, new NIAuthenticationInfo("admin", password));
	}

	private NICommunicationClient connect(String password) throws Exception
	{
		NICommunicationClient client = client(password);
		client.connect();
		return client;
	}

	/**
	 * Reads a private field of the client; a wrong name makes getDeclaredField throw
	 * NoSuchFieldException.
	 */
	private static Object field(NICommunicationClient client, String name) throws Exception
	{
		Field field = NICommunicationClient.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(client);
	}

	private static class Recorder implements NIEventExecutor
	{
		final BlockingQueue<Object> calls = new LinkedBlockingQueue<>();

		Object next() throws InterruptedException
		{
			// Returns null after five seconds without a call, so a missing event fails the
			// assertion instead of hanging.
			return calls.poll(5, TimeUnit.SECONDS);
		}

		public void eventReceived(NICommunication event)
		{
			calls.add(event);
		}

		public void eventLost()
		{
			calls.add("eventLost");
		}

		public void connectionLost()
		{
			calls.add("connectionLost");
		}

		public void eventUnknown()
		{
			calls.add("eventUnknown");
		}
	}
}
