/*
 * Login command: the caller sets the user and password to send, and the reply object comes back
 * with the session token set when the peer accepts them.
 */
package com.ibm.storage.ess.ni.command.security;

import com.ibm.storage.ess.ni.command.NICommand;
import com.ibm.storage.ess.ni.communication.common.NIClientConnectionToken;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

public class NIAuthenticationCommand extends NICommand
{
	private NIAuthenticationInfo authenticationInfo;
	/**
	 * Null until a peer sets it.
	 */
	private NIClientConnectionToken token;

	public void setAuthenticationInfo(NIAuthenticationInfo authenticationInfo)
	{
		this.authenticationInfo = authenticationInfo;
	}

	public NIAuthenticationInfo getAuthenticationInfo()
	{
		return authenticationInfo;
	}

	public void setToken(NIClientConnectionToken token)
	{
		this.token = token;
	}

	public NIClientConnectionToken getToken()
	{
		return token;
	}
}
