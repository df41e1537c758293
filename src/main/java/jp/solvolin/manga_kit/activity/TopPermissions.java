/*
 * Guards two top-screen actions, camera and album, behind write access to external storage. Each
 * request method runs its action at once when access is held, and otherwise asks the system with
 * its own code: 1 for the camera and 2 for the album. onPermissionResult picks the branch by that
 * code. Each branch starts its action on a grant, reports a plain denial when a rationale may
 * still be shown, and reports never-ask-again otherwise.
 */
package jp.solvolin.manga_kit.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class TopPermissions {

    /**
     * Permission set for the camera path, used by requestStoragePermission and result case 1.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Holds the same single permission as STORAGE_PERMISSIONS; only the album request and result
     * case 2 use it.
     */
    private static final String[] STORAGE_PERMISSIONS_ALBUM = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void requestStoragePermission(TopActivity activity) {
        if(PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.startCamera();
        }
        else {
            // Code 1 ties the system's answer to the camera branch of onPermissionResult.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 1);
        }
    }

    static void requestStoragePermissionForAlbum(TopActivity activity) {
        if(PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS_ALBUM)) {
            activity.openAlbum();
        }
        else {
            // Code 2 ties the system's answer to the album branch of onPermissionResult.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS_ALBUM, 2);
        }
    }

    static void onPermissionResult(TopActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The grant array is read only on target SDK M or later, or when the permission is
                // now held; otherwise it counts as a plain denial.
                if(PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        activity.startCamera();
                    }
                    else if(PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS)) {
                        activity.onStoragePermissionDenied();
                    }
                    else {
                        activity.onStoragePermissionNeverAskAgain();
                    }
                }
                else {
                    activity.onStoragePermissionDenied();
                }
                break;
            }
            // Mirrors case 1 step for step, but opens the album on a grant.
            case 2: {
                if(PermissionUtils.getTargetSdkVersion(activity) >= Build.VERSION_CODES.M || PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS_ALBUM)) {
                    if(PermissionUtils.verifyPermissions(grantResults)) {
                        activity.openAlbum();
                    }
                    else if(PermissionUtils.shouldShowRequestPermissionRationale(activity, STORAGE_PERMISSIONS_ALBUM)) {
                        activity.onStoragePermissionDenied();
                    }
                    else {
                        activity.onStoragePermissionNeverAskAgain();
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
