/*
 * Each call wraps a new Logger named by the class's fully qualified name.
 */
package com.ibm.storage.ess.ni.logging;

import com.ibm.storage.ess.logging.Logger;

public class NILoggerFactory
{
	public static Logger getLogger(Class<?> cls)
	{
		return new Logger(cls.getName());
	}
}
