/*
 * NIInitiator.send throws this for unloadable or non-NICommunication replies.
 */
package com.ibm.storage.ess.ni.communication;

public class NICommunicationNotSupportedException extends Exception
{
}
