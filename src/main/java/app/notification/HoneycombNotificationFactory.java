/*
 * Builds a notification with Notification.Builder for versions from Honeycomb up to, but not
 * including, Jelly Bean, finishing with getNotification. Tapping it starts the given intent
 * through an activity pending intent with request code 0 and no flags.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class HoneycombNotificationFactory implements NotificationFactory {

    @Override
    public Notification build(Context context, int icon, String title, String text, long when, Intent intent) {
        return new Notification.Builder(context).setSmallIcon(icon).setContentTitle(title)
                .setContentText(text).setWhen(when).setContentIntent(PendingIntent.getActivity(context, 0, intent, 0)).getNotification();
    }
}
