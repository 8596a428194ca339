/*
 * Base class for a VPN service that runs in the foreground while connected and is driven by
 * connect and disconnect intents. onStartCommand turns a connect, or a system restart with a null
 * intent, into a numbered run through the subclass's startConnection. A disconnect or a revoke
 * leads to onVpnStateChanged followed by shutdown, and connected keeps a second connect from
 * starting another run. Notification updates go through synchronized methods guarded by
 * foregroundStopped, so none is posted between a shutdown and the next connect.
 */
package vpn;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import app.notification.NotificationHelper;

public abstract class ForegroundVpnService extends VpnService {
	private boolean connected;
	private final int notificationId;
	private volatile boolean foregroundStopped;
	
	/**
	 * Incremented before each startConnection call, so the first run is 1; disconnect intents can
	 * be tagged with it.
	 */
	private int runCount = 0;
	private static final String INTENT_CONNECT = "jma.android.networking.vpn.ForegroundVPNService.CONNECT";
	private static final String INTENT_DISCONNECT = "jma.android.networking.vpn.ForegroundVPNService.DISCONNECT";
	private static final String INTENT_RUNID = "jma.android.networking.vpn.ForegroundVPNService.RunID";
	
	public ForegroundVpnService(int notificationId) {
		this.notificationId = notificationId;
		foregroundStopped = true;
		connected = false;
	}
	
	protected static void sendConnectIntent(Context ctx, Class<?> cls) {
		System.out.println("[ForegroundVPNService] Sending connect intent");
		Intent i = new Intent(ctx, cls);
		i.setAction(INTENT_CONNECT);
		ctx.startService(i);
	}
	
	protected static void sendDisconnectIntent(Context ctx, Class<?> cls) {
		System.out.println("[ForegroundVPNService] Sending disconnect intent");
		Intent i = new Intent(ctx, cls);
		i.setAction(INTENT_DISCONNECT);
		ctx.startService(i);
	}
	
	protected static void sendDisconnectIntentForRun(Context ctx, Class<?> cls, int runCount) {
		System.out.println("[ForegroundVPNService] Sending disconnect intent");
		Intent i = new Intent(ctx, cls);
		i.setAction(INTENT_DISCONNECT);
		i.putExtra(INTENT_RUNID, runCount);
		ctx.startService(i);
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// The result stays START_NOT_STICKY unless the call ends with the service connected;
		// START_STICKY then lets the system restart the service with a null intent.
		int result = START_NOT_STICKY;
		if (intent == null || INTENT_CONNECT.equals(intent.getAction())) {
			if (intent == null) {System.out.println("[ForegroundVPNService] Received service restart command");}
			else {System.out.println("[ForegroundVPNService] Received connect intent");}
			
			if (connected) {
				result = START_STICKY;
			} else {
				final Notification notification = createNotification();
				// The notification is made persistent and the service enters the foreground before
				// startConnection runs; a failed start shuts it down again.
				notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
				startForeground(notificationId, notification);
				foregroundStopped = false;
				if (startConnection(++runCount)) {
					connected = true;
					result = START_STICKY;
				} else
					shutdown();
			}
		} else if (INTENT_DISCONNECT.equals(intent.getAction())) {
			System.out.println("[ForegroundVPNService] Received disconnect intent");
			// An untagged disconnect defaults to the current run and so always matches. After two
			// connects runCount is 2, so a disconnect tagged 1 is ignored.
			if (intent.getIntExtra(INTENT_RUNID, runCount) != runCount) {
				System.out.println("[ForegroundVPNService] Disconnect intent was for previous run -> ignoring");
				if (connected) {
					result = START_STICKY;
				}
			} else if (connected) {
				// A disconnect that arrives while not connected skips this block and returns
				// START_NOT_STICKY.
				connected = false;
				onVpnStateChanged(false);
				shutdown();
			}
		} else {
			System.out.println("[ForegroundVPNService] Received other intent (action=" + intent.getAction() + ")");
			// Other actions go to handleIntent, which does nothing unless a subclass overrides it.
			handleIntent(intent);
			if (connected) {
				result = START_STICKY;
			}
		}
		return result;
	}
	
	protected void handleIntent(Intent intent) {
		return;
	}

	private synchronized void removeNotification() {
		// The flag is set before cancelling, under the same lock as updateNotification, so an
		// update racing with shutdown cannot post the notification again.
		foregroundStopped = true;
		NotificationHelper.cancel(this, notificationId);
	}
	
	protected final synchronized void updateNotification(Notification notification) {
		if (!foregroundStopped) {
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			NotificationHelper.notify(this, notificationId, notification);
		}
	}
	
	protected abstract boolean startConnection(int runCount);
	
	protected abstract Notification createNotification();
	
	@Override
	public final IBinder onBind(Intent intent) {
		// A bind with the system VPN service action goes to VpnService. Any other bind, including
		// one with a null intent, goes to createBinder, which returns null unless overridden.
		return (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) ? super.onBind(intent) : createBinder(intent, intent == null ? null : intent.getAction());
	}
	
	protected IBinder createBinder(Intent intent, String action) {
		return null;
	}

	@Override
	public final void onRevoke() {
		// Revocation by the system is reported with revoked set to true before shutting down; the
		// service is no longer connected, so a later connect intent starts a new run.
		connected = false;
		onVpnStateChanged(true);
		shutdown();
	}

	private final void shutdown() {
		// stopForeground(true) drops the foreground notification, and removeNotification also sets
		// foregroundStopped so later updateNotification calls are ignored.
		stopForeground(true);
		removeNotification();
		stopSelf();
	}
	
	protected abstract void onVpnStateChanged(boolean revoked);
}
