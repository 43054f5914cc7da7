/*
 * Shows every toast through one static Toast, built on the application context the first time it
 * is needed. Later calls only change its text and duration, then show it again.
 */
package cc.makeblock.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Keeps one Toast: a new message replaces the text and duration of the one shown, so messages do
 * not queue up behind each other.
 */
public final class ToastWithNoDuplicate {
	private static Toast toast;

	private ToastWithNoDuplicate() {}

	public static void showToast(Context context, int resId, int duration) {
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), resId, duration);
		} else {
			toast.setText(resId);
			toast.setDuration(duration);
		}
		toast.show();
	}
}
