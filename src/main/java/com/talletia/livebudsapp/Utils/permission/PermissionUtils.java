/*
 * Wraps Android runtime-permission checks and requests in static helpers and sorts each outcome
 * into one of three callback cases: granted, denied but still askable, or denied with
 * don't-ask-again. checkMorePermissions builds the list of missing permissions, and the rationale
 * test in judgePermission separates the two denied cases. The request methods cast the Context to
 * Activity, so callers must pass an Activity. The system's answer arrives later in the activity's
 * result callback, where isPermissionRequestSuccess, onRequestPermissionResult or
 * onRequestMorePermissionsResult classify it. Other helpers open the app's system details page,
 * build tip text for missing permissions and launch the don't-ask dialog activity.
 */
package com.talletia.livebudsapp.Utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.home.PermissionDontAskDialogActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * These three constants are used only on API level 8 and below, where toAppSetting opens the
     * settings app's details screen by explicit class name instead of by action.
     */
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String CLASS_APP_DETAILS = "com.android.settings.InstalledAppDetails";
    private static final String KEY_APP_PKG_NAME = "com.android.settings.ApplicationPkgName";
    private static final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";
    private static final String SCHEME_PACKAGE = "package";

    public static final String TAG = "PermissionUtils";
    /**
     * Holds both coarse and fine location, but noPermissionMessageTips has a tip only for fine
     * location, so this set adds a single tip.
     */
    public static final String[] LOCATION = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String[] CAMERA = new String[]{Manifest.permission.CAMERA};
    /**
     * isGetAllCallNotificationPermission reports true only when every entry here is granted, and
     * each entry has its own case in noPermissionMessageTips.
     */
    public static final String[] CALL_NOTIFICATION_PERMISSIONS = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS};
    /**
     * Bundle key under which permissionTurnDownAndDontAskDialog hands the denied permissions to
     * the dialog activity.
     */
    public static final String DONT_ASK_PERMISSIONS = "dont_ask_permissions";

    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean result = false;
        // Any result other than PERMISSION_GRANTED, i.e. PERMISSION_DENIED, leaves the result
        // false.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * 检查多个权限
     */
    public static List<String> checkMorePermissions(Context context, String[] permissions) {
        // Keeps the missing permissions in input order, and duplicates stay duplicated; an empty
        // result means all are granted, which is also what an empty input gives.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (!checkPermission(context, permissions[i])) {
                list.add(permissions[i]);
            }
        }
        return list;
    }

    /**
     * 请求权限
     */
    public static void requestPermission(Context context, String permission, int requestCode) {
        // The cast throws ClassCastException for a non-Activity context; the answer comes back
        // through that activity's onRequestPermissionsResult with this requestCode.
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
    }

    /**
     * 请求多个权限（参数为list）
     */
    public static void requestMorePermissions(Context context, List list, int requestCode) {
        // The raw list must hold only Strings, because copying any other element into the String
        // array fails.
        requestMorePermissions(context, (String[]) list.toArray(new String[list.size()]), requestCode);
    }

    /**
     * 请求多个权限（参数为数组）
     */
    public static void requestMorePermissions(Context context, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    /**
     * 判断是否应向用户说明请求该权限的理由（用户已拒绝但未选择不再询问）
     */
    public static boolean judgePermission(Context context, String permission) {
        // shouldShowRequestPermissionRationale is true after an earlier denial without
        // don't-ask-again, and false both after don't-ask-again and before any request, so a
        // never-requested permission also takes the don't-ask branch in the callers.
        if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            return true;
        }
        return false;
    }

    /**
     * 检测是否拥有某个权限，如果没有，则直接发起请求
     */
    public static void checkAndRequestPermission(Context context, String permission, int requestCode) {
        if (!checkPermission(context, permission)) {
            requestPermission(context, permission, requestCode);
        }
    }

    /**
     * 检测是否拥有多个权限，如果没有，则直接发起请求
     */
    public static void checkAndRequestMorePermissions(Context context, String[] permissions, int requestCode) {
        // Only the missing permissions are requested, and when all are granted nothing happens and
        // no callback follows.
        List<String> list = checkMorePermissions(context, permissions);
        if (list.size() != 0) {
            requestMorePermissions(context, list, requestCode);
        }
    }

    /**
     * 检测是否拥有某个权限的统一方法
     */
    public static void checkPermission(Context context, String permission, PermissionCheckCallBack callBack) {
        if (checkPermission(context, permission)) {
            callBack.onHasPermission();
        } else {
            // Rationale true means the user can still be asked again; false is treated as
            // don't-ask-again.
            if (judgePermission(context, permission)) {
                callBack.onUserHasAlreadyTurnedDown(permission);
            } else {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
            }
        }
    }

    /**
     * 检测是否拥有多个权限的统一方法
     */

    public static void checkMorePermissions(Context context, String[] permissions, PermissionCheckCallBack callBack) {
        List<String> list = checkMorePermissions(context, permissions);
        if (list.size() == 0) {
            callBack.onHasPermission();
        } else {
            // One missing permission that still gets a rationale is enough to report the whole
            // list as an ordinary denial. For example, if CAMERA and READ_CONTACTS are missing and
            // only READ_CONTACTS gets a rationale, onUserHasAlreadyTurnedDown receives both.
            boolean isDonAsk = true;
            for (int i = 0; i < list.size(); i++) {
                if (judgePermission(context, list.get(i))) {
                    isDonAsk = false;
                    break;
                }
            }
            // Both branches pass the full missing list, not just the permissions that decided the
            // branch.
            String[] deniedPermissions = list.toArray(new String[list.size()]);
            if (isDonAsk) {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(deniedPermissions);
            } else {
                callBack.onUserHasAlreadyTurnedDown(deniedPermissions);
            }
        }
    }

    /**
     * 直接请求某个权限的统一方法
     */
    public static void checkAndRequestPermission(Context context, String permission, int requestCode, PermissionRequestSuccessCallBack callBack) {
        // Only the granted case calls back at once; after a request, the caller must handle the
        // result in the activity's result callback.
        if (checkPermission(context, permission)) {
            callBack.onHasPermission();
        } else {
            requestPermission(context, permission, requestCode);
        }
    }

    /**
     * 直接请求多个权限的统一方法
     */
    public static void checkAndRequestMorePermissions(Context context, String[] permissions, int requestCode, PermissionRequestSuccessCallBack callBack) {
        // Requests only the missing subset, and no callback fires here when something is missing.
        List<String> list = checkMorePermissions(context, permissions);
        if (list.size() == 0) {
            callBack.onHasPermission();
        } else {
            requestMorePermissions(context, list, requestCode);
        }
    }

    /**
     * 请求某个权限结果统一返回方法
     */
    public static boolean isPermissionRequestSuccess(int[] grantResults) {
        // Only the first entry is read, which fits a single-permission request; an empty array, as
        // when the request is interrupted, counts as failure.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Sorts a single request's answer the way checkPermission with a callback does, but reads
     * grantResults instead of querying the current state.
     */
    public static void onRequestPermissionResult(Context context, String permission, int[] grantResults, PermissionCheckCallBack callBack) {
        if (isPermissionRequestSuccess(grantResults)) {
            callBack.onHasPermission();
        } else {
            if (judgePermission(context, permission)) {
                callBack.onUserHasAlreadyTurnedDown(permission);
            } else {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(permission);
            }
        }
    }

    /**
     * 请求多个权限结果统一返回方法
     */
    public static void onRequestMorePermissionsResult(Context context, String[] permissions, PermissionCheckCallBack callBack) {
        // Ignores grantResults and queries the current grant state again, so permissions should be
        // the full set that was requested.
        List<String> list = checkMorePermissions(context, permissions);
        List<String> bannedPermissionList = new ArrayList<>();
        boolean isBannedPermission = false;
        if (list.size() == 0) {
            callBack.onHasPermission();
        } else {
            // Collects each missing permission with no rationale. For example, with READ_CALL_LOG
            // and READ_CONTACTS missing and a rationale only for READ_CONTACTS, the don't-ask
            // callback gets just READ_CALL_LOG. Unlike checkMorePermissions with a callback, any
            // such permission takes precedence over the ordinary denial.
            for (int i = 0; i < list.size(); i++) {
                if (!judgePermission(context, list.get(i))) {
                    bannedPermissionList.add(list.get(i));
                }
                // Once the list holds an entry, the flag becomes true and stays true for the rest
                // of the loop.
                if (bannedPermissionList.size() != 0) {
                    isBannedPermission = true;
                }
            }
            if (isBannedPermission) {
                Logs.d(TAG, "isBannedPermission = " + isBannedPermission);
                String[] bannedPermissions = bannedPermissionList.toArray(new String[bannedPermissionList.size()]);
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(bannedPermissions);
            } else {
                // Reached only when every missing permission can still be asked again, and the
                // whole missing list is passed.
                callBack.onUserHasAlreadyTurnedDown(list.toArray(new String[list.size()]));
            }
        }
    }

    /**
     * 跳转系统应用详情页面
     */
    public static void toAppSetting(Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 9 on, the standard details action with a package: URI selects this app's page.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts(SCHEME_PACKAGE, context.getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(SETTINGS_PACKAGE_NAME, CLASS_APP_DETAILS);
            intent.putExtra(KEY_APP_PKG_NAME, context.getPackageName());
        }
        context.startActivity(intent);
    }

    /**
     * Sorts the outcome the same way as checkMorePermissions with a callback and requests nothing
     * itself; it also returns true only when every permission is already granted.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String[] permissions, PermissionCheckCallBack callBack) {
        List<String> checkPermissions = PermissionUtils.checkMorePermissions(activity, permissions);
        if (checkPermissions.size() != 0) {
            boolean isDonAsk = true;
            for (int i = 0; i < checkPermissions.size(); i++) {
                if (PermissionUtils.judgePermission(activity, checkPermissions.get(i))) {
                    isDonAsk = false;
                    break;
                }
            }
            String[] deniedPermissions = checkPermissions.toArray(new String[checkPermissions.size()]);
            if (isDonAsk) {
                callBack.onUserHasAlreadyTurnedDownAndDontAsk(deniedPermissions);
            } else {
                callBack.onUserHasAlreadyTurnedDown(deniedPermissions);
            }

            return false;
        } else {
            callBack.onHasPermission();
            return true;
        }
    }

    /**
     * 获取缺少权限的提示内容
     */
    public static String noPermissionMessageTips(Context context, String[] permissions) {
        // Joins one tip per recognized permission, in input order and with no separator;
        // unrecognized permissions such as coarse location add nothing, and an empty input gives
        // an empty string.
        StringBuilder builder = new StringBuilder();
        for (String permission : permissions) {
            switch (permission) {
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    builder.append(context.getString(R.string.storage_permission_tips));
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    builder.append(context.getString(R.string.read_phone_state_tips));
                    break;
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    builder.append(context.getString(R.string.location_permission_tips));
                    break;
                case Manifest.permission.CAMERA:
                    builder.append(context.getString(R.string.camera_permission_tips));
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    builder.append(context.getString(R.string.read_call_log_tips));
                    break;
                case Manifest.permission.READ_CONTACTS:
                    builder.append(context.getString(R.string.read_contacts_tips));
                    break;
                case Manifest.permission.ANSWER_PHONE_CALLS:
                    builder.append(context.getString(R.string.answer_phone_calls_tips));
                    break;
                default:
                    builder.append("");
            }
        }

        return builder.toString();
    }

    /**
     * Unlike toAppSetting, this adds no FLAG_ACTIVITY_NEW_TASK, so the context is expected to be
     * an Activity.
     */
    public static void permissionTurnDownAndDontAskDialog(Context context, String[] bannedPermissions) {
        Logs.d(TAG, "start StatementDialogActivity ---");
        Intent intent = new Intent();
        intent.setClass(context, PermissionDontAskDialogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray(DONT_ASK_PERMISSIONS, bannedPermissions);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Returns true only when none of the three call-notification permissions is missing.
     */
    public static boolean isGetAllCallNotificationPermission(Context context) {
        Logs.d(TAG, "isGetAllCallNotificationPermission...");
        List<String> checkPermissions = PermissionUtils.checkMorePermissions(context, PermissionUtils.CALL_NOTIFICATION_PERMISSIONS);
        if (checkPermissions.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * 权限校验结果监听接口定义
     */
    public interface PermissionCheckCallBack {
        //当已获取权限时执行回调
        void onHasPermission();

        //当用户第一次拒绝权限时执行回调
        void onUserHasAlreadyTurnedDown(String... deniedPermissions);

        //当用户选择"DONT_ASK_AGAIN"时该回调被执行
        void onUserHasAlreadyTurnedDownAndDontAsk(String... deniedPermissions);
    }

    /**
     * 权限请求成功回调接口定义
     */
    public interface PermissionRequestSuccessCallBack {
        /**
         * Called only when everything asked for is already granted; a denial is left to the
         * activity's result handling.
         */
        void onHasPermission();
    }
}
