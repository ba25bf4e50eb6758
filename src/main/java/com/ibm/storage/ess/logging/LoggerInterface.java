/*
 * Minimal logging contract: method entry, method exit and detailed debug text.
 */
package com.ibm.storage.ess.logging;

public interface LoggerInterface
{
	void enter(String cls, String method);

	void exit(String cls, String method);

	void debug_detailed(String message);
}
