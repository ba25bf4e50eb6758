/*
 * Collects events from a new event connection in a blocking queue, so another thread can wait for
 * the first one with isConnectionEstablished and compare it with the expected token; the loss
 * callbacks do nothing.
 */
package com.ibm.storage.ess.ni.communication.client;

import com.ibm.storage.ess.ni.client.services.NIEventExecutor;
import com.ibm.storage.ess.ni.communication.NICommunication;
import com.ibm.storage.ess.ni.communication.common.NIClientConnectionToken;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Receives the event connection's first event, which must be the session's token.
public class NICommunicationClientExecutor implements NIEventExecutor
{
	/**
	 * In milliseconds, so the wait lasts at most ten seconds.
	 */
	private static final long CONNECTION_TIMEOUT = 10000;

	private final NIClientConnectionToken token;
	private final BlockingQueue<NICommunication> events = new LinkedBlockingQueue<>();

	public NICommunicationClientExecutor(NIClientConnectionToken token)
	{
		this.token = token;
	}

	public boolean isConnectionEstablished() throws NIConnectionTimeoutException
	{
		NICommunication event = null;
		try
		{
			event = events.poll(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e)
		{
			// Keeps the interrupt flag set; event stays null, so an interrupt also ends in
			// NIConnectionTimeoutException.
			Thread.currentThread().interrupt();
		}
		if (event == null)
		{
			throw new NIConnectionTimeoutException();
		}
		// Compares by id through NIClientConnectionToken.equals, so another session's token or any
		// non-token event gives false.
		return token.equals(event);
	}

	public void eventReceived(NICommunication event)
	{
		events.add(event);
	}

	public void eventLost()
	{
	}

	public void connectionLost()
	{
	}

	public void eventUnknown()
	{
	}
}
