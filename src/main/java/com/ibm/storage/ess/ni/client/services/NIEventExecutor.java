package com.ibm.storage.ess.ni.client.services;

import com.ibm.storage.ess.ni.communication.NICommunication;

// Implemented by the library's caller: receives the server's events and the state of the connection.
public interface NIEventExecutor
{
	void eventReceived(NICommunication event);

	void eventLost();

	void connectionLost();

	void eventUnknown();
}
