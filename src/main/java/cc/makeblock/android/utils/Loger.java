/*
 * Wraps android.util.Log so that each level method prints only while the public static DEBUG flag
 * is true, and adds toFile, which writes one line of text to a file path.
 */
package cc.makeblock.android.utils;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public final class Loger {
    private static final String TAG = "Loger";
    /**
     * Starts false and is not set anywhere here, so nothing is printed, not even the errors toFile
     * reports, until some caller sets it true.
     */
    public static boolean DEBUG = false;

    private Loger() {}

    public static void e(String TAG, String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }

    public static void i(String TAG, String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public static void d(String TAG, String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void w(String TAG, String msg) {
        if (DEBUG)
            Log.w(TAG, msg);
    }

    public static void v(String TAG, String msg) {
        if (DEBUG)
            Log.v(TAG, msg);
    }

    public static void toFile(String logPath, String logData, boolean override) {
    	BufferedWriter buwr = null;
		try {
			// FileWriter appends when override is false and truncates the file when it is true;
			// append and write then add the same text, and a line separator follows.
			buwr = new BufferedWriter(new FileWriter(logPath, !override));
			if (!override)
				buwr.append(logData);
			else
				buwr.write(logData);
			buwr.newLine();
		} catch (FileNotFoundException e) {
			e(TAG, e.toString());
		} catch (IOException e) {
			e(TAG, e.toString());
		} finally {
			// buwr is null only if opening the file failed; errors while flushing or closing are
			// logged rather than thrown.
			if (buwr != null) {
				try {
					buwr.flush();
					buwr.close();
				} catch (Exception e) {
					e(TAG, e.toString());
				}
			}
		}
    }
}
