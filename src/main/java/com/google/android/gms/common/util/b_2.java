/*
 * Reports whether a package carries ApplicationInfo.FLAG_STOPPED by looking up its ApplicationInfo
 * through ol.b(context). The method returns false when m.b() is false, when the flag is clear, or
 * when the package cannot be found.
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.ol;

public class b_2 {
    public static boolean isPackageSide() {
        return false;
    }

    @TargetApi(12)
    public static boolean isPackageStopped(Context context, String packageName) {
        // Only checked when m.b() holds; the gms package itself is always checked here because
        // isPackageSide() returns false.
        if (m.b() && (!"com.google.android.gms".equals(packageName) || !isPackageSide())) {
            try {
                if ((ol.b(context).a(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    return true;
                }
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be found is treated as not stopped.
                return false;
            }
        }
        return false;
    }
}
