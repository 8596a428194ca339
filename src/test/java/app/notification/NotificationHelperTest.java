/*
 * Checks that NotificationHelper lets go of a context once it has posted and cancelled a
 * notification with it. The test drops its own reference, forces collection, and expects a weak
 * reference to find the context gone.
 */
package app.notification;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    @Test
    public void aContextThatPostedAndCancelledIsNotKept() throws InterruptedException {
        // The application object stays reachable for the whole run, so a fresh wrapper is the
        // context whose release the test can observe.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication());
        NotificationHelper.notify(context, 7, new Notification());
        NotificationHelper.cancel(context, 7);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(7));
        WeakReference<Context> gone = new WeakReference<Context>(context);
        context = null;
        // Collection is not guaranteed on the first System.gc(), so this retries up to 50 times
        // with 20 ms pauses, about one second in all.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(gone.get());
    }
}
