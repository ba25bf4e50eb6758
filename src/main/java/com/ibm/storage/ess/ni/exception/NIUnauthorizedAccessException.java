/*
 * Stored in a refused command and rethrown by NICommand.checkException.
 */
package com.ibm.storage.ess.ni.exception;

public class NIUnauthorizedAccessException extends Exception
{
}
