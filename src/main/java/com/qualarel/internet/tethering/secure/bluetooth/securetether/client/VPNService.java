/*
 * Runs the tethering client as a foreground VPN service. Each run reads the selected host and user
 * name from preferences and connects a Bluetooth socket to the bonded host. It then starts
 * outgoing and inbound forwarding threads that share a run state, a status monitor thread and a
 * file output holder. Static atomic references hold the current run's state and socket, so a new
 * run or a VPN state change can stop the previous one by writing its run state and closing its
 * socket.
 */
package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import android.app.Notification;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.notification.NotificationHelper;
import bluetooth.BluetoothUtils;
import holder.VolatileHolder;
import sync.ValueSlot;
import vpn.ForegroundVpnService;

import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

public class VPNService extends ForegroundVpnService {
	public static void startVpn(Context ctx) {
		sendConnectIntent(ctx, VPNService.class);
	}
	
	public static void stopVpn(Context ctx) {
		sendDisconnectIntent(ctx, VPNService.class);
	}
	
	/**
	 * Sends a disconnect tagged with the given run id, which a newer run ignores.
	 */
	static void stopVpnForRun(Context ctx, int runId) {
		sendDisconnectIntentForRun(ctx, VPNService.class, runId);
	}

	/**
	 * Shared by every service instance; getAndSet swaps in the new value and returns the old one
	 * in one step, so each old value is taken by only one caller.
	 */
	private static AtomicReference<VolatileHolder<Integer>> currentRunState = new AtomicReference<VolatileHolder<Integer>>(null);
	private static AtomicReference<BluetoothClientSocket> currentSocket = new AtomicReference<BluetoothClientSocket>(null);
	private final long startTime;

	public VPNService() {
		// Uses notification id 1, and startTime is shown as the notification time.
		super(1);
		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected Notification createNotification() {
		return NotificationHelper.buildNotification(
				this,
				R.drawable.status_icon,
				"SecureTether client running",
				"Establishing connection...",
				startTime,
				Main.class);
	}
	
	@Override
	protected boolean startConnection(int runCount) {
		final VolatileHolder<Integer> runState = new VolatileHolder<Integer>(null);
		// The previous run's state is set to 5, which ends the loop of that run's InboundThread.
		final VolatileHolder<Integer> oldRunState = currentRunState.getAndSet(runState);
		if (oldRunState != null) {
			oldRunState.value = 5;
		}
		final StatusThread monitor = new StatusThread(this, runCount, runState);
		monitor.start();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String address = prefs.getString("hostAddress", null);
		// Without a stored host address nothing is connected and the run fails.
		if (address == null) {
			Toast.makeText(this, "No host device selected!", Toast.LENGTH_LONG).show();
			return false;
		}
		
		final String name = prefs.getString("userName", "Default");
		boolean ok = false;
		BluetoothClientSocket socket = null;
		try {
			final BluetoothDevice device = BluetoothUtils.getAdapter().getRemoteDevice(address);
			// Only a bonded device is used, and discovery is cancelled before connecting.
			if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
				BluetoothUtils.getAdapter().cancelDiscovery();
				socket = new ClientConnection(this, device, name, monitor);
				if (socket.connect()) {
					ok = true;
				} else {
					Toast.makeText(this, "Failed to connect to host device!", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Host device not paired!", Toast.LENGTH_LONG).show();
			}
		} catch(Throwable t) {
			ok = false;
			Toast.makeText(this, "Failed to connect to host device!", Toast.LENGTH_LONG).show();
		} finally {
			// Returning from finally makes every failure inside the try, including a caught
			// exception, close any created socket and return false.
			if (!ok) {
				if (socket != null) {
					try {
						socket.close();
					} catch(Throwable t) {
					}
				}
				return false;
			}
		}

		// A socket from an earlier run is replaced and closed only after the new one has
		// connected.
		final BluetoothClientSocket oldSocket = currentSocket.getAndSet(socket);
		if (oldSocket != null) {
			try {
				oldSocket.close();
			} catch (Throwable t) {
			}
		}
		// The holder and the slot are shared by the two forwarding threads; InboundThread waits up
		// to 30 s for the slot to hold TRUE before writing to the stream in the holder.
		final VolatileHolder<FileOutputStream> outHolder = new VolatileHolder<FileOutputStream>();
		final ValueSlot<Boolean> doneSlot = new ValueSlot<Boolean>();
		final Thread outThread = new OutgoingThread(this, monitor, runState, socket, outHolder, doneSlot);
		final Thread inThread = new InboundThread(monitor, runState, socket, outHolder, doneSlot);
		outThread.start();
		inThread.start();

		return true;
	}

	@Override
	protected void onVpnStateChanged(boolean revoked) {
		// Clearing both references leaves nothing for the next startConnection to stop; the state
		// records 2 for a revoke and 1 for a disconnect.
		final VolatileHolder<Integer> runState = currentRunState.getAndSet(null);
		if (runState != null) {
			runState.value = revoked ? 2 : 1;
		}
		final BluetoothClientSocket socket = currentSocket.getAndSet(null);
		if (socket != null) {
			try {
				socket.close();
			} catch(Throwable t) {
			}
		}
	}
	
	public void updateStatus(String text, int level) {
		final Notification n = NotificationHelper.buildNotification(
				this,
				R.drawable.status_icon,
				"SecureTether client running",
				text,
				startTime,
				Main.class);
		// level becomes the notification's icon level; updateNotification drops the update once
		// the service has left the foreground.
		n.iconLevel = level;
		super.updateNotification(n);
	}
}
