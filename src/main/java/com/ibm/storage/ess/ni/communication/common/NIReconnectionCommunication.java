package com.ibm.storage.ess.ni.communication.common;

import com.ibm.storage.ess.ni.communication.NICommunication;

// Rejoins the session that the token names on the command connection.
public class NIReconnectionCommunication extends NICommunication
{
	private final NIClientConnectionToken token;

	public NIReconnectionCommunication(NIClientConnectionToken token)
	{
		this.token = token;
	}

	public NIClientConnectionToken getToken()
	{
		return token;
	}
}
