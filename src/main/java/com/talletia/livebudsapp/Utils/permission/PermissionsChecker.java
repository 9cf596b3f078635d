/*
 * Ties a fixed set of permissions to a lifecycle. The constructor stores the set and registers a
 * PermissionLifecycleObserver built from the same set. isPermissionsGranted checks the permissions
 * against the application context, and onRequestPermissionsResult hands the activity's result on
 * to that observer.
 */
package com.talletia.livebudsapp.Utils.permission;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

import com.talletia.livebudsapp.LivebudsApplication;

/**
 * Request Permissions and Check Permission granted or not granted
 */
public class PermissionsChecker {

    public String[] mPermissions;
    PermissionLifecycleObserver mPermissionObserver;

    public PermissionsChecker(Lifecycle lifecycle, String... permissions) {
        mPermissions = permissions;
        mPermissionObserver = new PermissionLifecycleObserver(permissions);
        lifecycle.addObserver(mPermissionObserver);
    }

    public boolean isPermissionsGranted(String... permissions) {
        // A call with no arguments yields an empty array, not null, so the stored set is used only
        // when null is passed explicitly; an empty array checks nothing and returns true.
        if (permissions == null) {
            permissions = mPermissions;
        }
        return PermissionUtils.checkMorePermissions(LivebudsApplication.sAppContext, permissions).isEmpty();
    }

    /**
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The result is passed to the observer unchanged, and the checker keeps no state of its
        // own about it.
        mPermissionObserver.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
