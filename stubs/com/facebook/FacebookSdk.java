// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up, so sdkInitialize only
// remembers that it ran.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static volatile boolean initialized;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		initialized = true;
	}
}
