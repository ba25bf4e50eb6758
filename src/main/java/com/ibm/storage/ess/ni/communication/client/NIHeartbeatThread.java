package com.ibm.storage.ess.ni.communication.client;

import com.ibm.storage.ess.ni.communication.NIInitiator;

// Checks the command connection once it has been quiet for the interval, and reports a dead one once.
public class NIHeartbeatThread extends Thread
{
	private final NIInitiator initiator;
	private final long interval;
	private final NIHeartbeatMonitor monitor;
	private volatile long lastTraffic = System.currentTimeMillis();
	private volatile boolean running = true;

	public NIHeartbeatThread(NIInitiator initiator, long interval, NIHeartbeatMonitor monitor)
	{
		this.initiator = initiator;
		this.interval = interval;
		this.monitor = monitor;
		setDaemon(true);
	}

	public void resetTimer()
	{
		lastTraffic = System.currentTimeMillis();
	}

	// may be called from this thread itself during recovery, so it does not interrupt
	public void stopRunning()
	{
		running = false;
	}

	public void run()
	{
		while (running)
		{
			long quiet = System.currentTimeMillis() - lastTraffic;
			if (quiet < interval)
			{
				try
				{
					sleep(interval - quiet);
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
			else if (initiator.isConnectionAlive())
			{
				resetTimer();
			}
			else
			{
				if (running)
				{
					monitor.handleConnectionProblem(this);
				}
				return;
			}
		}
	}
}
