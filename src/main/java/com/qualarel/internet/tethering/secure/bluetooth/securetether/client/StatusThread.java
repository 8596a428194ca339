package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import traffic.ByteCounter;
import app.util2.TextUtils;
import holder.VolatileHolder;

public class StatusThread extends Thread
{
	private final VPNService service;
	private final int sessionId;
	private final VolatileHolder<Integer> shutdownRequestedHolder;

	public final VolatileHolder<Boolean> connected;
	public final ByteCounter receivedCounter;
	public final ByteCounter sentCounter;
	public volatile boolean active;

	public StatusThread(VPNService service, int sessionId, VolatileHolder<Integer> shutdownRequestedHolder)
	{
		this.service = service;
		this.sessionId = sessionId;
		this.shutdownRequestedHolder = shutdownRequestedHolder;
		this.connected = new VolatileHolder<Boolean>(false);
		// Received and sent bytes use counters with the same settings.
		this.receivedCounter = new ByteCounter(5000, 2000, 128);
		this.sentCounter = new ByteCounter(5000, 2000, 128);
		this.active = false;

		this.setDaemon(true);
	}

	@Override
	public void run()
	{
		long lastReceived = 0;
		long lastSent = 0;
		// Starting with an activity value of 4 and zeroed totals means the first connected round
		// with quiet traffic always differs, so a status update is pushed.
		int lastActivity = 4;
		int tick = 1;

		while (true)
		{
			if (this.shutdownRequestedHolder.value != null)
			{
				System.out.println("[StatusThread] Exiting...");
				// Any shutdown code ends the monitor and asks the service to stop the VPN, unless
				// a newer run has begun.
				VPNService.stopVpnForRun(this.service, this.sessionId);
				return;
			}

			try
			{
				long currentReceived;
				long currentSent;
				int currentActivity;

				if (this.connected.value == true)
				{
					currentReceived = this.receivedCounter.total();
					currentSent = this.sentCounter.total();

					currentActivity = 0;

					// On the off half of the blink cycle the activity stays 0; on the on half it
					// is 4 when active, otherwise 1 for received plus 2 for sent, so 3 means
					// both.
					if (tick != 0)
					{
						if (this.active == true)
						{
							currentActivity = 4;
						}
						else
						{
							if (this.receivedCounter.isActive()) currentActivity += 1;
							if (this.sentCounter.isActive()) currentActivity += 2;
						}
					}

					if ((currentReceived != lastReceived) || (currentSent != lastSent) || (currentActivity != lastActivity))
					{
						try
						{
							service.updateStatus("Sent: " + TextUtils.humanReadableSize(currentSent) + "B, Received: " + TextUtils.humanReadableSize(currentReceived) + "B", currentActivity);
						}
						finally
						{
							// The last values are stored even if updateStatus throws, so the same
							// values are not resent on every retry.
							lastReceived = currentReceived;
							lastSent = currentSent;
							lastActivity = currentActivity;
						}
					}
				}
				else
				{
					service.updateStatus("Establishing connection...", (tick != 0) ? 0 : 4);
				}
			}
			catch(Throwable t)
			{
				// after a failure the next round starts without pausing
				continue;
			}

			try
			{
				sleep(333);
				// The tick flips every 333 ms, which makes the activity indicator blink.
				tick = tick != 0 ? 0 : 1;
			}
			catch(Throwable t)
			{}
		}
	}
}
