/*
 * The message is "reason " plus the integer; the tests expect this exception when no server
 * answers.
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnavailableServerException extends Exception
{
	public NIUnavailableServerException(int reason)
	{
		super("reason " + reason);
	}
}
