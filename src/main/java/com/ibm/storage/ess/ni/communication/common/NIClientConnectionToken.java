package com.ibm.storage.ess.ni.communication.common;

import com.ibm.storage.ess.ni.communication.NICommunication;

// Names a session; the server sends it first on the event connection.
public class NIClientConnectionToken extends NICommunication
{
	private final String id;

	public NIClientConnectionToken(String id)
	{
		this.id = id;
	}

	public boolean equals(Object other)
	{
		return other instanceof NIClientConnectionToken && id.equals(((NIClientConnectionToken) other).id);
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	public String toString()
	{
		return "NIClientConnectionToken " + id;
	}
}
