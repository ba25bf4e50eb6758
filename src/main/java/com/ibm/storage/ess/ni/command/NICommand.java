/*
 * Command base whose failure travels inside the reply object: the server stores an exception with
 * setException and the caller rethrows it with checkException.
 */
package com.ibm.storage.ess.ni.command;

import com.ibm.storage.ess.ni.communication.NICommunication;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedAccessException;

public class NICommand extends NICommunication
{
	// set by the server when it could not carry the command out
	private Exception exception;

	public void setException(Exception exception)
	{
		this.exception = exception;
	}

	/**
	 * Only NIServerException and NIUnauthorizedAccessException are rethrown; null or any other
	 * stored exception returns normally.
	 */
	public void checkException() throws NIServerException, NIUnauthorizedAccessException
	{
		if (exception instanceof NIServerException)
		{
			throw (NIServerException) exception;
		}
		if (exception instanceof NIUnauthorizedAccessException)
		{
			throw (NIUnauthorizedAccessException) exception;
		}
	}
}
