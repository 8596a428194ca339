/*
 * Contract for turning an icon, title, text, timestamp and launch intent into a Notification, with
 * one implementation per platform range.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

interface NotificationFactory {
    Notification build(Context context, int icon, String title, String text, long when, Intent intent);
}
