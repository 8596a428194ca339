package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util2.TextUtils;

/**
 * Small Android helpers shared across the app: main-thread posting, a one-line device summary and
 * toasts.
 */
public class AndroidUtils {
	private static Handler mainHandler = null;
	private static Looper mainLooper = null;
	public static synchronized void post(Runnable r) {
		Looper l = Looper.getMainLooper();
		// The handler is rebuilt only when the main looper differs from the cached one, so the
		// first call creates it and later calls reuse it; synchronized, so no thread sees the new
		// looper before its handler.
		if (mainLooper != l) {
			mainLooper = l;
			mainHandler = new Handler(l);
		}
		mainHandler.post(r);
	}
	public static boolean isMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
	
	/**
	 * Builds a line like "Android v4.4 (64 MB) on Nexus 5 (hammerhead)"; the product is shown only
	 * when it is present and differs from the model.
	 */
	public static String getDeviceInfo() {
		StringBuilder b = new StringBuilder();
		if (android.os.Build.VERSION.RELEASE != null && android.os.Build.VERSION.RELEASE.length() > 0) {
			b.append("Android v");
			b.append(android.os.Build.VERSION.RELEASE);
			b.append(" (");
		} else {
			b.append("Android (");
		}
		b.append(TextUtils.humanReadableSize(Runtime.getRuntime().maxMemory()));
		b.append("B)");
		if (android.os.Build.MODEL != null && android.os.Build.MODEL.length() > 0) {
			b.append(" on ");
			b.append(android.os.Build.MODEL);
			if (android.os.Build.PRODUCT != null && android.os.Build.PRODUCT.length() > 0 && !android.os.Build.MODEL.equals(android.os.Build.PRODUCT)) {
				b.append(" (");
				b.append(android.os.Build.PRODUCT);
				b.append(")");
			}
		} else if (android.os.Build.PRODUCT != null && android.os.Build.PRODUCT.length() > 0)
		{
			b.append(" on ");
			b.append(android.os.Build.PRODUCT);
		}
		return b.toString();
	}
	
	public static void showToast(Context c, String text, int length) {
		// Posted to the main looper so callers on any thread can show a toast.
		post(new DelayedToast(c, text, length));
	}
}
