package com.ibm.storage.ess.ni.communication.common;

import com.ibm.storage.ess.ni.communication.NICommunication;

// Opens a new session on the command connection.
public class NIConnectionCommunication extends NICommunication
{
}
