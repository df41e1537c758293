// Stand-in for the support library's ActivityCompat: requestPermissions goes to the framework on
// API 23 and later; earlier platforms grant at install time, so nothing is asked there.
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
	private ActivityCompat() {
	}

	/**
	 * Below API 23 nothing is called back, unlike the support library, which reports the current
	 * grant state.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			activity.requestPermissions(permissions, requestCode);
		}
	}
}
