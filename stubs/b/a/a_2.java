// Stand-in for Timber (scrambled name b.a.a_2): writes to android.util.Log; a(...) logs at debug
// level, b(...) at error level. Arguments, when given, fill the message with String.format.
package b.a;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class a_2 {
	private static final String TAG = "Timber";

	private a_2() {
	}

	public static void a(String message, Object... args) {
		Log.d(TAG, format(message, args));
	}

	public static void a(Throwable t, String message, Object... args) {
		Log.d(TAG, format(message, args), t);
	}

	public static void a(Throwable t) {
		Log.d(TAG, "", t);
	}

	public static void b(Throwable t, String message, Object... args) {
		Log.e(TAG, format(message, args), t);
	}

	private static String format(String message, Object... args) {
		if (args == null || args.length == 0) {
			return String.valueOf(message);
		}
		try {
			return String.format(message, args);
		} catch (IllegalFormatException e) {
			// A pattern that does not fit its arguments is logged as it stands.
			return message + " " + Arrays.toString(args);
		}
	}
}
