/*
 * Gates the move past the splash screen on write access to external storage.
 * requestStoragePermission launches the top screen at once when access is already held, and
 * otherwise asks the system with request code 0. The activity then passes the result to
 * onPermissionResult, which launches on a grant and routes a refusal to one of two activity
 * handlers.
 */
package jp.solvolin.manga_kit.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SplashPermissions {

    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestStoragePermission(SplashActivity activity) {
        if(PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.launchTop();
        }
        else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0);
        }
    }

    static void onPermissionResult(SplashActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            // Code 0 matches the request made in requestStoragePermission; any other code falls
            // through and does nothing.
            case 0: {
                // The grant array is checked only when the target SDK is M or later, or when the
                // permission is held right now; otherwise the plain denial handler runs.
                if(PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        activity.launchTop();
                    }
                    else if(!PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)){
                        activity.showAppSettingsAfterDenial();
                    }
                    else {
                        activity.onStoragePermissionDenied();
                    }
                }
                else {
                    activity.onStoragePermissionDenied();
                }
                break;
            }
        }
    }

}
