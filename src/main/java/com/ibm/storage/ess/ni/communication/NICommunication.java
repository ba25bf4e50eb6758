package com.ibm.storage.ess.ni.communication;

import java.io.Serializable;

// Everything that crosses a connection is an NICommunication; a plain one is the heartbeat.
public class NICommunication implements Serializable
{
}
