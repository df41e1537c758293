// Stand-in for PermissionsDispatcher's PermissionUtils: the four checks the app's permission
// helpers make, answered by the framework.
package permissions.dispatcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

public final class PermissionUtils {
	private PermissionUtils() {
	}

	/** True when every permission is granted to this process. */
	public static boolean hasSelfPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static int getTargetSdkVersion(Context context) {
		return context.getApplicationInfo().targetSdkVersion;
	}

	/** True when there is at least one result and all are PERMISSION_GRANTED. */
	public static boolean verifyPermissions(int... grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** True when the activity should explain any one of the permissions (never before API 23). */
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}
		for (String permission : permissions) {
			if (activity.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}
}
