/*
 * Asks for a set of runtime permissions when its lifecycle owner is created, taking the activity
 * either directly or from a fragment, and only requests the ones not yet granted. The host must
 * forward permission results to onRequestPermissionsResult, which builds the result callback on
 * first use; when the user has refused and chosen not to be asked again, a dialog offers a trip to
 * the app settings. That dialog is held in one field, reused across shows, and dismissed when the
 * owner is destroyed.
 */
package com.talletia.livebudsapp.Utils.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;

import java.util.List;

class PermissionLifecycleObserver implements LifecycleObserver {

    private final String[] mPermissions;

    /**
     * Never changed here, so every instance gets the same request code.
     */
    private static int REQUEST_CODE = 3000;

    private final int mRequestCode;


    PermissionLifecycleObserver(String... permissions) {
        mPermissions = permissions;
        // Worked number: (3000 + 1) & 0xff = 3001 & 255 = 185, so the code stays within the low
        // eight bits.
        mRequestCode = (REQUEST_CODE + 1) & 0xff;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate(LifecycleOwner owner) {
        Logs.w("LivebudsApp", "owner " + owner);
        Activity activity = null;
        if (owner instanceof Activity) {
            activity = (Activity) owner;
        } else if (owner instanceof Fragment) {
            Fragment fragment = (Fragment) owner;
            // getActivity returns null for a fragment that is not attached, and in that case
            // nothing is requested.
            activity = fragment.getActivity();
        }
        if (activity != null) {
            checkAndRequestPermissions(activity, mPermissions);
        }
    }

    /**
     * Returns true whenever an activity is given, whether or not permissions are granted; it does
     * not request again while the settings dialog is showing.
     */
    boolean checkAndRequestPermissions(Activity activity, String[] permissions) {
        if (activity != null) {
            List<String> noGrantedPermissions = PermissionUtils.checkMorePermissions(activity, permissions);
            if (noGrantedPermissions.size() > 0) {
                Logs.d("LivebudsApp", "noGrantedPermissions.size > 0");
                if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
                    Logs.d("LivebudsApp", "mPermissionDialog.isShowing()");
                } else {
                    PermissionUtils.requestMorePermissions(activity, noGrantedPermissions, mRequestCode);
                }
            }

            if (noGrantedPermissions.size() == 0) {
                Logs.d("LivebudsApp", "noGrantedPermissions.size = 0");
            }
            return true;
        } else {
            Log.w("LivebudsApp", "warming : no activity ");
            return false;
        }
    }

    private void initPermissionCheckCallBack(Activity activity){
        // Only the "refused and don't ask again" case acts, by opening the settings dialog on the
        // activity captured when this callback was built.
        mCheckCallBack = new PermissionUtils.PermissionCheckCallBack() {
            @Override
            public void onHasPermission() {
            }

            @Override
            public void onUserHasAlreadyTurnedDown(String... permission) {
                Logs.d("LivebudsApp", "mibdu:onUserHasAlreadyTurnedDown");
            }

            @Override
            public void onUserHasAlreadyTurnedDownAndDontAsk(String... permission) {
                Logs.d("LivebudsApp", "mibdu:onUserHasAlreadyTurnedDownAndDontAsk");
                checkPermissionsDialog(activity, permission, true);
            }
        };
    }

    /**
     * Kept so that a dialog already showing blocks new requests and can be dismissed on destroy.
     */
    @Nullable
    private AlertDialog mPermissionDialog;

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        dismissPermissionDialog();
    }

    private void goAppInfoSetting() {
        PermissionUtils.toAppSetting(LivebudsApplication.sAppContext);
    }

    private void dismissPermissionDialog() {
        if (mPermissionDialog != null) {
            if (mPermissionDialog.isShowing()) {
                mPermissionDialog.dismiss();
            }
            // Cleared so the next checkPermissionsDialog call builds a fresh dialog with its
            // current context.
            mPermissionDialog = null;
        }
    }

    @Nullable
    private PermissionUtils.PermissionCheckCallBack mCheckCallBack;

    /**
     * Builds the dialog only once, then refreshes its message from the given permissions each time
     * before showing it; if it is already showing, nothing changes.
     */
    private void checkPermissionsDialog(Context context, String[] permission, boolean dontAsk) {
        String message = PermissionUtils.noPermissionMessageTips(context, permission);
        if (mPermissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.permission_title);
            builder.setMessage(String.format(context.getString(R.string.permissions_tip), message));
            // Not cancelable, so only the two buttons can close it, and both dismiss and clear the
            // field.
            builder.setCancelable(false);
            builder.setPositiveButton(context.getString(R.string.allow),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            goAppInfoSetting();
                            dismissPermissionDialog();
                        }
                    });
            builder.setNegativeButton(context.getString(R.string.not_allow),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dismissPermissionDialog();
                        }
                    });
            mPermissionDialog = builder.create();
        }
        if (!mPermissionDialog.isShowing()) {
            mPermissionDialog.setMessage(String.format(context.getString(R.string.permissions_tip), message));
            mPermissionDialog.show();
        }
    }

    /**
     * The callback is built on the first result and keeps that first activity; results whose
     * request code is not 185 are ignored.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if(mCheckCallBack == null){
            initPermissionCheckCallBack(activity);
        }
        if (mRequestCode == requestCode && mCheckCallBack != null) {
            PermissionUtils.onRequestMorePermissionsResult(activity, permissions, mCheckCallBack);
        }
    }
}
