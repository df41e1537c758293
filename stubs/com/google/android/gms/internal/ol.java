// Stand-in for a Play-services package-manager wrapper: b(context) gives one whose
// a(packageName, flags) asks the framework's PackageManager for the ApplicationInfo.
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ol {
	private final Context context;

	private ol(Context context) {
		this.context = context;
	}

	public static ol b(Context context) {
		return new ol(context);
	}

	public ApplicationInfo a(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getApplicationInfo(packageName, flags);
	}
}
