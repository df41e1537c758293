// Stand-in for a Play-services platform-version helper: b() tells whether the platform is at
// least API 12.
package com.google.android.gms.common.util;

import android.os.Build;

public final class m {
	private m() {
	}

	public static boolean b() {
		return Build.VERSION.SDK_INT >= 12;
	}
}
