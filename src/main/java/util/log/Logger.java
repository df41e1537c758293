/*
 * Sends the app's messages to logcat under one tag, at debug, info or error level.
 */
package util.log;

import android.util.Log;

/**
 * The app's logger: printf-style messages to logcat.
 */
public class Logger {
	private static final String TAG = "MangaKit";

	public static void debug(String format, Object... args) {
		Log.d(TAG, format(format, args));
	}

	public static void log(String format, Object... args) {
		Log.i(TAG, format(format, args));
	}

	public static void error(Throwable t, String format, Object... args) {
		Log.e(TAG, format(format, args), t);
	}

	private static String format(String format, Object... args) {
		// With no arguments the text is logged as it is, so a literal % needs no escaping.
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
