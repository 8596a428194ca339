/*
 * Builds launcher-style notifications and posts or cancels them by id. The factory is picked once,
 * at class load, from the running SDK version. NotificationManager instances are fetched on first
 * use and shared through a static map keyed by the application context. notify and cancel both
 * normalize the context before the lookup, so every Activity or Service of one app resolves to the
 * same entry.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class NotificationHelper {

    /**
     * Keyed by identity of the application context, so no Activity or Service is kept alive by it;
     * synchronized, as notify and cancel are called from several threads.
     */
    private static final Map<Context, NotificationManager> managersByContext = Collections.synchronizedMap(new IdentityHashMap<Context, NotificationManager>());
    /**
     * Before Honeycomb the reflective factory is used, below Jelly Bean the getNotification
     * builder, and from Jelly Bean on the build() builder.
     */
    private static final NotificationFactory factory = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? new GingerbreadNotificationFactory() :
            ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? new HoneycombNotificationFactory() : new JellybeanNotificationFactory());

    public static Notification buildNotification(Context context, int icon, String title, String text, long when, Class activityClass) {
        // The main action and launcher category make the intent match the way the launcher opens
        // activityClass.
        Intent intent = new Intent(context, activityClass);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return factory.build(context, icon, title, text, when, intent);
    }

    public static void notify(Context context, int notificationId, Notification notification) {
        // Normalizing to the application context keeps a single map entry per app, whichever
        // component calls.
        context = context.getApplicationContext();
        NotificationManager manager = managersByContext.get(context);

        // The get and put are separate calls, so two threads may both fetch the service, and the
        // later put replaces the earlier entry.
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            managersByContext.put(context, manager);
        }

        manager.notify(notificationId, notification);
    }

    public static void cancel(Context context, int notificationId) {
        context = context.getApplicationContext();
        NotificationManager manager = managersByContext.get(context);

        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            managersByContext.put(context, manager);
        }

        manager.cancel(notificationId);
    }
}
