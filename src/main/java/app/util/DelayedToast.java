package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast when run; AndroidUtils.showToast posts it to the main thread.
 */
class DelayedToast implements Runnable {
	private final Context context;
	private final String text;
	private final int length;

	/**
	 * The length is 0 for a short toast and 1 for a long one, as Toast's own constants.
	 */
	DelayedToast(Context context, String text, int length) {
		this.context = context;
		this.text = text;
		this.length = length;
	}

	@Override
	public void run() {
		// Toast.makeText needs a thread with a looper, which is why the run is posted to the main
		// thread.
		Toast.makeText(context, text, length).show();
	}
}
