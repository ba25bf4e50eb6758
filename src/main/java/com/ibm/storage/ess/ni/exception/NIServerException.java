/*
 * The integer reason becomes the message: reason 0 gives "reason 0".
 */
package com.ibm.storage.ess.ni.exception;

public class NIServerException extends Exception
{
	public NIServerException(int reason)
	{
		super("reason " + reason);
	}
}
