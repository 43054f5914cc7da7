/*
 * Static analytics hooks the app calls on lifecycle events and errors. Here every call only writes
 * an info log line; unlike the Umeng library, nothing is recorded or sent, and updateOnlineConfig
 * fetches no configuration.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng analytics, which no registry here serves: it sends nothing and only logs
 * each call, so the app runs without the service.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.i(TAG, "updateOnlineConfig");
	}

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + context);
	}

	public static void reportError(Context context, Throwable error) {
		Log.i(TAG, "reportError " + error);
	}

	public static void reportError(Context context, String error) {
		Log.i(TAG, "reportError " + error);
	}
}
