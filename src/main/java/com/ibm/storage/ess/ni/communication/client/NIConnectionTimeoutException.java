/*
 * Thrown when isConnectionEstablished gets no event within its wait.
 */
package com.ibm.storage.ess.ni.communication.client;

public class NIConnectionTimeoutException extends Exception
{
}
