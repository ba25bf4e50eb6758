/*
 * Message-less; the tests expect connect to throw it for a wrong password.
 */
package com.ibm.storage.ess.ni.exception;

public class NIAuthenticationFailureException extends Exception
{
}
