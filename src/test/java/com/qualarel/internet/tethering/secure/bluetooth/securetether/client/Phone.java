package com.qualarel.internet.tethering.secure.bluetooth.securetether.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The phone's part around the app under Robolectric: it hands each intent the app starts to one
 * VPNService, in order, and waits for what the app's threads do.
 */
class Phone {
    /**
     * One service instance gets every intent, as the system keeps a single running service.
     */
    final ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class).create();
    final VPNService service = controller.get();
    private int startId = 0;

    void deliver() {
        // Intents queued by a start command are delivered in the same loop.
        for (Intent i = nextIntent(); i != null; i = nextIntent()) {
            // Start ids rise with each intent, as the system numbers start requests.
            controller.withIntent(i).startCommand(0, ++startId);
        }
    }

    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Waits up to 15 seconds, running the main looper and delivering intents meanwhile. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Runs what the app posts to the main thread, such as toasts.
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // The short sleep lets the app's own threads move on.
            Thread.sleep(20);
        }
    }

    /** The status notification, or null when there is none. */
    Notification status() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification has id 1.
        return shadowOf(nm).getNotification(1);
    }

    String statusText() {
        Notification n = status();
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    boolean stopped() {
        // All three must hold: stopSelf called, foreground ended and the status notification gone.
        return shadowOf(service).isStoppedBySelf() && shadowOf(service).isForegroundStopped() && status() == null;
    }
}
