/*
 * Adapter over one java.util.logging logger looked up by name, so every Logger built with the same
 * name shares its level and handlers; detailed debug goes out at FINE, warnings at WARNING, errors
 * at SEVERE, and enter and exit use entering and exiting, which log at FINER.
 */
package com.ibm.storage.ess.logging;

import java.util.logging.Level;

// Hands every call on to java.util.logging.
public class Logger implements LoggerInterface
{
	private final java.util.logging.Logger logger;

	public Logger(String name)
	{
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void enter(String cls, String method)
	{
		logger.entering(cls, method);
	}

	public void exit(String cls, String method)
	{
		logger.exiting(cls, method);
	}

	public void debug_detailed(String message)
	{
		logger.fine(message);
	}

	public void debug_detailed(String message, String cls, String method, Object data)
	{
		logger.logp(Level.FINE, cls, method, message, data);
	}

	public void warning(String message, String cls, String method, Object data)
	{
		logger.logp(Level.WARNING, cls, method, message, data);
	}

	public void error(String message, String cls, String method, Object data)
	{
		logger.logp(Level.SEVERE, cls, method, message, data);
	}

	public void throwable(Throwable t)
	{
		// Throwables are logged only at FINE, with their toString as the message.
		logger.log(Level.FINE, t.toString(), t);
	}
}
