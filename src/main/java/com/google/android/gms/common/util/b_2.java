package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.internal.ol;

public class b_2 {
    public static boolean a() {
        return false;
    }

    @TargetApi(12)
    public static boolean a(Context context, String packageName) {
        // Only checked when m.b() holds; the gms package itself is always checked here because a()
        // returns false.
        if (m.b() && (!"com.google.android.gms".equals(packageName) || !a())) {
            try {
                // 0x200000 is ApplicationInfo.FLAG_STOPPED
                if ((ol.b(context).a(packageName, 0).flags & 2097152) != 0) {
                    return true;
                }
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
