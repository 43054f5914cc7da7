/*
 * Declares a Utils class that holds only a private log tag.
 */
package cc.makeblock.android.utils;

public class Utils {
	private static final String TAG = "Utils";
}
