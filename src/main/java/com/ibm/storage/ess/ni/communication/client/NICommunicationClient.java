package com.ibm.storage.ess.ni.communication.client;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.client.services.NIEventExecutor;
import com.ibm.storage.ess.ni.command.NICommand;
import com.ibm.storage.ess.ni.command.security.NIAuthenticationCommand;
import com.ibm.storage.ess.ni.communication.NICommunication;
import com.ibm.storage.ess.ni.communication.NICommunicationNotSupportedException;
import com.ibm.storage.ess.ni.communication.NIHandler;
import com.ibm.storage.ess.ni.communication.NIHandlerMonitor;
import com.ibm.storage.ess.ni.communication.NIInitiator;
import com.ibm.storage.ess.ni.communication.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.communication.common.NICommunicationConstants;
import com.ibm.storage.ess.ni.communication.common.NIConnectionCommunication;
import com.ibm.storage.ess.ni.communication.common.NIConnectionFactory;
import com.ibm.storage.ess.ni.communication.common.NIReconnectionCommunication;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedAccessException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NICommunicationClient implements NIHandlerMonitor, NICommunicationConstants, NIHeartbeatMonitor
{
	private static final Logger logger = NILoggerFactory.getLogger(NICommunicationClient.class);

	// socket handlers
	private NIInitiator commandInitiator;
	private NIHandler eventHandler;

	private InetAddress server;
	private NIEventExecutor eventExecutor;
	private NICommunicationClientExecutor communicationClientExecutor;
	private NIClientConnectionToken clientToken = null;
	private NIAuthenticationInfo authenticationInfo;
	private Object recoveryLock = new Object();

	private boolean connected = false;
	private boolean connecting = false;

	private NIConnectionFactory connectionFactory = null;

	// heartbeat thread
	private NIHeartbeatThread heartbeatThread = null;

	// Interval for heartbeat checks
	private static final long ASYNC_HEARTBEAT_INTERVAL = 60000;

	public NICommunicationClient(InetAddress server,
								 NIEventExecutor eventExecutor,
								 NIAuthenticationInfo authenticationInfo)
	{
		this.server = server;
		this.eventExecutor = eventExecutor;
		this.authenticationInfo = authenticationInfo;
		commandInitiator = null;
		eventHandler = null;
		communicationClientExecutor = null;
		clientToken = null;

		// create a connection factory
		connectionFactory = NIConnectionFactory.getConnectionFactory();
	}

	public void connect() throws NIUnavailableServerException, NIAuthenticationFailureException
	{
		// Setting connecting first lets send() pass its status check while the authentication
		// command goes out, before connected becomes true.
		connecting = true;
		try
		{
			// get the initial connection set up
			// this will establish the token that we need to do the
			// 2nd connection.
			establishCommandConnection();

			// The command connection must come first, because the executor for the event connection
			// needs the token returned by authentication.
			communicationClientExecutor = new NICommunicationClientExecutor(clientToken);
			establishEventConnection();

			// connected becomes true only after both connections succeed
			connected = true;
		}
		finally
		{
			// a failed connect leaves both flags false, so send() refuses
			connecting = false;
		}
	}

	private void establishCommandConnection() throws NIUnavailableServerException, NIAuthenticationFailureException
	{
		try
		{
			logger.enter("NICommunicationClient", "establishCommandConnection");

			// Create the command connection Socket
			Socket socket = connectionFactory.createNewSocket(server, COMMAND_PORT);
			commandInitiator = new NIInitiator(socket);

			// send the connection command (either normal or reconnection)
			NICommunication connectionCommand = null;
			// A token kept from an earlier session makes this a reconnection rather than a new
			// connection, so command recovery reuses the session.
			if (clientToken != null)
			{
				connectionCommand = new NIReconnectionCommunication(clientToken);
			}
			else
			{
				connectionCommand = new NIConnectionCommunication();
			}

			commandInitiator.send(connectionCommand);

			// start heartbeat thread
			heartbeatThread = new NIHeartbeatThread(commandInitiator, ASYNC_HEARTBEAT_INTERVAL, this);
			// The heartbeat thread starts before authentication, so it already watches the link
			// during the first command exchange.
			heartbeatThread.start();

			// now authenticate, and get the token
			NIAuthenticationCommand authenticationCommand = new NIAuthenticationCommand();
			authenticationCommand.setAuthenticationInfo(authenticationInfo);
			// This goes through send(), which needs connected or connecting to be set; otherwise
			// it throws NIUnavailableServerException.
			NIAuthenticationCommand receivedAuthenticationCommand = (NIAuthenticationCommand) send(authenticationCommand);

			// The token replaces any earlier one and is later handed to the event executor by
			// connect().
			clientToken = receivedAuthenticationCommand.getToken();

			logger.debug_detailed("clientToken received: " + clientToken, "NICommunicationClient", "establishCommandConnection", null);
		}
		catch(IOException e)
		{
			// thrown by createNewSocket
			logger.warning("IOException caught.  Server unavailable", "NICommunicationClient", "establishCommandConnection", null);
			logger.throwable(e);
			throw new NIUnavailableServerException(-1);
		}
		catch(NIUnavailableServerException e)
		{
			// thrown by send
			throw e;
		}
		catch(NIServerException e)
		{
			// thrown by send - the server reported an exception
			logger.throwable(e);
			logger.warning("Client not authenticated", "NICommunicationClient", "establishCommandConnection", null);
			// A server-reported error during setup counts as an authentication failure rather than
			// an unavailable server.
			disconnect();
			throw new NIAuthenticationFailureException();
		}
		catch(NIUnauthorizedAccessException e)
		{
			// thrown by send - unauthorized access
			logger.error("Unauthorized access received during connection", "NICommunicationClient", "establishCommandConnection", null);
			logger.throwable(e);
			disconnect();
			throw new NIAuthenticationFailureException();
		}
		catch(NICommunicationNotSupportedException e)
		{
			// thrown by send - didnt get back correct response
			logger.error("Communication not supported during connection", "NICommunicationClient", "establishCommandConnection", null);
			logger.throwable(e);
			disconnect();
			throw new NIAuthenticationFailureException();
		}
	}

	private void establishEventConnection() throws NIUnavailableServerException, NIAuthenticationFailureException
	{
		try
		{
			logger.enter("NICommunicationClient", "establishEventConnection");

			// Create the event connection Socket
			Socket socket = connectionFactory.createNewSocket(server, EVENT_PORT);
			// The handler starts on the internal executor, so the connection event is seen here
			// and not by the client.
			eventHandler = new NIHandler(socket, communicationClientExecutor, this);
			eventHandler.start();

			// block until we have received the connection event
			// or we time out waiting.
			if (!communicationClientExecutor.isConnectionEstablished())
			{
				// connection failed... couldnt establish connection
				// just close this and be done with it.

				// since the command connection was good, except there was some
				// kind of problem with authentication.
				// so throw an authentication exception as if the command connection
				// had the problem
				logger.warning("Conncetion not established", "NICommunicationClient", "establishEventConnection", null);
				disconnect();
				throw new NIAuthenticationFailureException();
			}

			// the connection is established, so hand events over to the client's executor
			eventHandler.setExecutor(eventExecutor);
		}
		catch(IOException e)
		{
			// thrown by createNewSocket
			logger.warning("IOException while establishing connection.  disconnecting", "NICommunicationClient", "establishEventConnection", null);
			logger.throwable(e);
			disconnect();
			throw new NIUnavailableServerException(-1);
		}
		catch(NIConnectionTimeoutException e)
		{
			// thrown by methods on communicationClientExecutor
			logger.warning("connection timeout during establish", "NICommunicationClient", "establishEventConnection", null);
			disconnect();
			// A timeout is reported as an unavailable server, not as an authentication failure.
			throw new NIUnavailableServerException(-1);
		}
	}
	
	/**
	 * Checks whether the command connection is alive
	 * @return connection is alive
	 */
	public boolean checkConnection()
	{
		boolean result = false;
		if(commandInitiator != null && commandInitiator.isConnectionAlive())
		{
			result = true;
			// A successful check counts as traffic, so the heartbeat is put off as it is after a
			// successful send.
			heartbeatThread.resetTimer();
		}
		return result;
	}
	
	public void disconnect()
	{
		// Handlers and the heartbeat are closed whenever a command connection is held, also after
		// a failed connect or recovery.
		if (commandInitiator != null)
		{
			connected = false;

			// we've lost connection. clear out the token
			clientToken = null;

			// clean up the heartbeatThread, unless a failed recovery already stopped it
			if (heartbeatThread != null)
			{
				heartbeatThread.stopRunning();
				heartbeatThread = null;
			}

			try
			{
				logger.debug_detailed("Closing the eventHandler");
				// there is none yet when the first event connection cannot be opened
				if (eventHandler != null)
				{
					eventHandler.close();
				}
			}
			catch(IOException e)
			{
				logger.warning("problem closing event handler.  Ignored", "NICommunicationClient", "disconnect", null);
				// not really an issue here. so, just ignore it.
			}

			try
			{
				logger.debug_detailed("Closing the commandInitiator");
				commandInitiator.close();
			}
			catch(IOException e)
			{
				logger.warning("problem closing command initiator.  Ignored", "NICommunicationClient", "disconnect", null);
				// not really an issue here. so, just ignore it.
			}
		}

		// The command initiator is dropped even when not connected, so checkConnection() then
		// reports false.
		commandInitiator = null;

		logger.exit("NICommunicationClient", "disconnect");
	}

	public NICommand send(NICommand command) throws NIServerException, NIUnauthorizedAccessException, NICommunicationNotSupportedException, NIUnavailableServerException
	{
		NICommand result = null;

		// synchronize on the recoveryLock to get the status
		synchronized(recoveryLock)
		{
			// The lock covers only this status check. The send itself runs outside it, so it does
			// not block event recovery.
			if (!connected && !connecting)
			{
				// already disconnected. so, send a disconnect exception.
				throw new NIUnavailableServerException(3);
			}
			// otherwise, it is connected, or we are connecting and we should try to send.
			result = null;
		}

		// try to send the command.
		try
		{	
			// send the command and get the result
			result = (NICommand) commandInitiator.send(command);
			// reset the heartbeat timer since we already know its still alive.
			heartbeatThread.resetTimer();
		}
		catch(IOException e)
		{
			// connection lost... mark as disconnected and try to fix the connection
			// an NIServerException will be returned through the callStack if the command
			// needs to be reissued
			connected = false;
			// Recovery runs on the calling thread and sets connected again if the command
			// connection comes back.
			doCommandConnectionLostRecovery();

			if (connected)
			{
				// connection was recovered.  so, the command failed
				// send back the NIServerException
				throw new NIServerException(0);
			}
			else
			{
				throw new NIUnavailableServerException(3);
			}
		}

		// check the exception of the returned command.
		// this is just checking and rethrowing the exception on the returned command
		// if there is one.
		result.checkException();

		return result;
	}

	public void setExecutor(NIEventExecutor eventExecutor)
	{
		this.eventExecutor = eventExecutor;
		if (eventHandler != null)
		{
			eventHandler.setExecutor(eventExecutor);
		}
	}

	public void handleConnectionProblem(NIHandler handler)
	{
		connected = false;
		// Unlike the heartbeat path, an event failure clears connected before recovery, so new
		// sends are refused until it finishes.
		doEventConnectionLostRecovery();
	}

	public void handleConnectionProblem(NIHeartbeatThread heartbeat)
	{
		// Recovery runs with connected still unchanged, so sends are not refused while it is in
		// progress.
		doCommandConnectionLostRecovery();
	}

	public void handleUnsupportedCommunication(NIHandler handler)
	{
		// this is showstopping.  should never happen.
		// since we have a hard handle of the NIHandler, and clients arent supposed to change it
		logger.warning("Unsupported communication received", "NICommunicationClient", "handleUnsupportedCommunication", null);
		eventExecutor.eventUnknown();
	}

	// HELPER METHODS

	private void doCommandConnectionLostRecovery()
	{
		// no recovery lock is taken here, to avoid deadlocks.
		// try to just reestablish the command connection.
		// if that fails, disconnect and let the client find out
		// on its next command that the connection has been lost.

		// connecting lets the recovery's authentication pass send()'s status check
		connecting = true;
		try
		{
			// shutdown the old heartbeat thread
			heartbeatThread.stopRunning();
			// The old thread is stopped first because establishCommandConnection starts a new one
			// and overwrites this field.
			heartbeatThread = null;

			// recover the connection
			establishCommandConnection();
			connected = true;
		}
		catch(Exception e)
		{
			// so, reconnection didnt work.
			// the command connection fell over and wont come back up.
			// just disconnect
			logger.warning("Connection cannot be reestablished.  disconnecting", "NICommunicationClient", "doCommandConnectionRecovery", null);
			logger.throwable(e);
			disconnect();
		}
		connecting = false;
	}

	private void doEventConnectionLostRecovery()
	{
		// Holding the lock makes send() wait at its status check until event recovery settles
		// connected.
		synchronized(recoveryLock)
		{
			logger.enter("NICommunicationClient", "doEventConnectionLostRecovery");

			// lose the event
			eventExecutor.eventLost();
			// Whether to retry depends only on the command connection. If it is dead, there is no
			// server to reattach the event connection to.
			connected = (commandInitiator != null && commandInitiator.isConnectionAlive());

			// vadidate the connection
			if (!connected)
			{
				// the connection is lost.
				// the server is down (or its not responding)
				// not much to do. just let the client KNOW about this if they want to.
				eventExecutor.connectionLost();
				disconnect();
			}
			else
			{
				// the event connection failed, but the command connection is alive...

				// try to re-establish the connection.
				try
				{
					// re-establish the event connection
					establishEventConnection();
					// The retry reuses the existing client executor and its token, not a newly
					// authenticated one.
					connected = true;
				}
				catch(Exception e)
				{
					// couldnt re-establish event connection.
					// connection is hosed. disconnect
					eventExecutor.connectionLost();
					disconnect();
				}
			}
		}
	}
}
