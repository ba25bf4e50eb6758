/*
 * Serializable user and password pair sent inside NIAuthenticationCommand; both are kept as given,
 * nulls included, and travel in the serialized form.
 */
package com.ibm.storage.ess.ni.security.common;

import java.io.Serializable;

public class NIAuthenticationInfo implements Serializable
{
	private final String user;
	private final String password;

	public NIAuthenticationInfo(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public String getUser()
	{
		return user;
	}

	public String getPassword()
	{
		return password;
	}
}
