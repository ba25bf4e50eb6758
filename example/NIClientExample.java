/*
 * Demo client that is also its own event executor: the object handed to the constructor gets every
 * server callback and prints it, so events, losses and unknown objects appear on standard output
 * mixed with the replies printed by main.
 */
import com.ibm.storage.ess.ni.client.services.NIEventExecutor;
import com.ibm.storage.ess.ni.command.NICommand;
import com.ibm.storage.ess.ni.communication.NICommunication;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.net.InetAddress;

// Connects to the server named by the first argument, sends two commands and disconnects.
// Arguments: HOST USER PASSWORD
public class NIClientExample implements NIEventExecutor
{
	public static void main(String[] args) throws Exception
	{
		// Needs host, user and password as args 0 to 2, or this throws
		// ArrayIndexOutOfBoundsException; an unknown host fails in getByName before any connection
		// is tried.
		NICommunicationClient client = new NICommunicationClient(InetAddress.getByName(args[0]), new NIClientExample(), new NIAuthenticationInfo(args[1], args[2]));
		client.connect();
		for (int i = 0; i < 2; i++)
		{
			System.out.println("reply: " + client.send(new NICommand()));
		}
		System.out.println("checkConnection: " + client.checkConnection());
		client.disconnect();
		System.out.println("checkConnection after disconnect: " + client.checkConnection());
	}

	public void eventReceived(NICommunication event)
	{
		System.out.println("event: " + event);
	}

	public void eventLost()
	{
		System.out.println("eventLost");
	}

	public void connectionLost()
	{
		System.out.println("connectionLost");
	}

	public void eventUnknown()
	{
		System.out.println("eventUnknown");
	}
}
