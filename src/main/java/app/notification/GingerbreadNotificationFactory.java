/*
 * Builds a notification for platform versions before Honeycomb, without a builder.
 * setLatestEventInfo is looked up and called by reflection, so this class compiles and loads even
 * where that method is absent. Its pending-intent argument is passed as null, and the content
 * intent is set directly afterwards.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

class GingerbreadNotificationFactory implements NotificationFactory {

    @Override
    public Notification build(Context context, int icon, String title, String text, long when, Intent intent) {

        Notification notification = new Notification();

        try {
            Method setLatestEventInfo = notification.getClass().getMethod("setLatestEventInfo", Context.class, CharSequence.class,
                    CharSequence.class, PendingIntent.class);
            // The null pending intent here is replaced when contentIntent is assigned below.
            setLatestEventInfo.invoke(notification, context, title, text, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any lookup or invocation failure is printed and then rethrown as
            // UnsupportedOperationException, so no partly built notification is returned.
            throw new UnsupportedOperationException(e);
        }

        notification.icon = icon;
        notification.when = when;
        notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        return notification;
    }
}
