/*
 * Static helpers shared across the app. They cover sport-type and card-position codes, toasts,
 * system-state queries (location, Bluetooth, ringer, night mode, clock format, processes,
 * services), bitmap scaling, rotation and saving, file and folder creation, and launching intents.
 * Most methods are independent and keep no state. The shared state is one lazily created toast
 * reused by the two watch toasts, plus an Android ID and a monkey-test flag that are cached on
 * first call. Methods that read LivebudsApplication.sAppContext need it to be set before they run.
 */
package com.talletia.sports.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.R;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Utils {
    /**
     * Record-type codes; the values 0, 1 and 2 must stay distinct, though they are not declared in
     * value order.
     */
    public static final int FOOTBALL_TYPE = 0;
    public static final int MONTH_TYPE = 2;
    public static final int SPORT_RECORD_TYPE = 1;

    public static final int TWO_SPORT_RECORD = 2;
    public static final int ONE_SPORT_RECORD = 1;
    /**
     * Sport-type codes. The values are sparse and not grouped by category, so compare against the
     * constants rather than testing ranges.
     */
    public static final int SPINNING = 10;
    public static final int OUTDOOR_WALK = 52;//室外健走
    public static final int HIKING = 4; //徒步旅行
    public static final int INDOOR_WALK = 53;//室内步行
    public static final int STRENGTH_TRAINING = 8; //传统力量训练
    public static final int SWIMMING = 54;//游泳
    public static final int OUTDOOR_RUN = 48;//户外跑步
    public static final int INDOOR_RUN = 49;//室内跑步
    public static final int OUTDOOR_CYCLING = 50;//户外骑行
    public static final int ELLIPTICAL = 56; //椭圆机
    public static final int YOGA = 18;//瑜伽
    public static final int FOOTBALL = 76;//足球
    public static final int BASKETBALL = 21;//篮球
    public static final int CRICKET = 75; //板球
    public static final int ROWING = 57;//划船机
    public static final int OTHER_TRAINING = 58;//其他


    /**
     * Value of Settings.System.TIME_12_24 when the 24-hour clock is chosen; isTime24HourFormat
     * compares against it case-insensitively.
     */
    public static final String TIME_24_HOURS = "24";
    private static final String BEAUTIFY = "com.talletia.beautify";
    private static final String KSPASSWORD = "<KEYSTORE_PASSWORD>";

    /**
     * Card position codes: top, center, bottom, a single card that is both top and bottom, and
     * out.
     */
    public static final int CARD_TOP_POSITION = 0;
    public static final int CARD_CENTER_POSITION = 1;
    public static final int CARD_BOTTOM_POSITION = 2;
    public static final int CARD_TOP_BOTTOM_POSITION = 3;
    public static final int CARD_OUT_POSITION = 4;

    private static final int CONNECT_TIME_OUT = 20;
    private static final int READ_TIME_OUT = 20;
    /**
     * Length to which getAndroidId left-pads a shorter ID with zeros.
     */
    private static final int ANDROIDID_LENGTH = 16;
    /**
     * API level 30 (Android 11); disconnectHidOrUnPair branches on it.
     */
    public static final int ANDROID_R = 30;
    private static final String TENCENT_QQ_MUSIC = "com.tencent.qqmusic";
    private static final String NUBIA_ABROAD = "cn.nubia.redmagic_sports";
    private static final String NUBIA_HEALTH = "cn.nubia.health";
    private static final String NUBIA_THEME_MANAGER = "cn.nubia.thememanager";
    private static final String SPORTS = "com.talletia.sports";
    /**
     * Folder under the app's files directory, plus the suffix that getBannerResourceFilePath
     * appends to banner file names.
     */
    private static String FOLDER_NAME = "banner";
    private static String FILE_NAME_SUFFIX = ".m";
    /**
     * One toast shared by both watch toasts, so a new message replaces the text of the instance
     * already showing instead of stacking a second toast; volatile supports the double-checked
     * creation.
     */
    private static volatile Toast uniqueToast;
    private static String TAG_DEBUG = "Utils";
    /**
     * Null means the ID has not been read yet. After the first call it holds the padded ID, or the
     * empty string assigned before the lookup if none was found.
     */
    private static String sAndroidId = null;
    /**
     * Cached result of isMonkeyRunning; stays null until the first query.
     */
    private static Boolean sMonkeyRunning;

    /**
     * Posts to the main handler so the toast is created and shown on the main looper thread; the
     * instance is created once under the class lock.
     */
    public static void showWatchBusyToast() {
        Logs.d(TAG_DEBUG, "showWatchBusyToast()");
        TaskScheduler.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (uniqueToast == null) {
                    synchronized (Utils.class) {
                        if (uniqueToast == null) {
                            uniqueToast = Toast.makeText(LivebudsApplication.sAppContext, R.string.syncing_data_try_later, Toast.LENGTH_SHORT);
                        }
                    }
                }
                // The text is reset on every call because the shared toast may still carry the
                // other method's message.
                uniqueToast.setText(R.string.syncing_data_try_later);
                uniqueToast.show();
            }
        });
    }

    /**
     * Same pattern as showWatchBusyToast with a different message; since both write the shared
     * toast, whichever runs last decides its text.
     */
    public static void showBleNotConnectedToast() {
        Logs.d(TAG_DEBUG, "showBleNotConnectedToast()");
        TaskScheduler.mainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (uniqueToast == null) {
                    synchronized (Utils.class) {
                        if (uniqueToast == null) {
                            uniqueToast = Toast.makeText(LivebudsApplication.sAppContext, R.string.watch_not_connected_please_retry, Toast.LENGTH_SHORT);
                        }
                    }
                }
                uniqueToast.setText(R.string.watch_not_connected_please_retry);
                uniqueToast.show();
            }
        });
    }

    /**
     * True when either the GPS or the network location provider is enabled, so network-only
     * location also counts; a null context gives false.
     */
    public static boolean isGPSOpen(Context context) {
        if (context != null) {
            LocationManager locationManager
                    = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            return gpsProvider || networkProvider;
        }
        return false;
    }

    /**
     * Uses the application context so the toast is not tied to the caller's activity; a null
     * context is ignored.
     */
    public static void showToast(Context context, CharSequence msg) {
        if (context == null) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int msgId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Finishes every task of this app and removes it from recents; any failure is logged and
     * swallowed.
     */
    public static void finishAndRemoveAppTasks() {
        try {
            ActivityManager mAm = (ActivityManager) LivebudsApplication.sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = mAm.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                task.finishAndRemoveTask();
            }
        } catch (Exception e) {
            Log.e(TAG_DEBUG, "Error :" + e);
            e.printStackTrace();
        }
    }

    /**
     * Finds the running process whose pid matches this one and compares its name with packageName.
     * If the list is null or has no match, the name stays empty, so the result is false for any
     * non-empty packageName.
     */
    public static boolean isMainProcess(String packageName) {
        int myPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) LivebudsApplication.sAppContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps;
        String backupPackage = "";
        apps = manager.getRunningAppProcesses();
        if (null != apps) {
            for (ActivityManager.RunningAppProcessInfo info : apps) {
                if (info.pid == myPid) {
                    backupPackage = info.processName;
                    Log.e(TAG_DEBUG, "main process name = " + backupPackage);
                    break;
                }
            }
        }

        return packageName.equals(backupPackage);
    }

    /**
     * Splits the colon-separated setting into flattened component names, for example "a/.B:c/.D"
     * into two entries. Returns true as soon as one belongs to this package; a missing or empty
     * setting gives false.
     */
    public static boolean notificationListenersEnabled(Context context) {
        String pkgName = context.getPackageName();
        final String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null && TextUtils.equals(pkgName, cn.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans at most the first 40 running services the system reports, looking for an exact
     * class-name match, and logs when none is found.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        ArrayList<ActivityManager.RunningServiceInfo> runningServiceInfos = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager.getRunningServices(40);
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).service.getClassName().toString().equals(className)) {
                isRunning = true;
                break;
            }
        }

        if (!isRunning) {
            Logs.d(TAG_DEBUG, className + " is not Running now!");
        }

        return isRunning;
    }
    
    /**
     * Counts both the silent and the vibrate ringer modes as silent; a missing audio service gives
     * false.
     */
    public static boolean isSystemSilent(Context context) {
        boolean result = false; //默认不是静音模式

        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return result;
        }

        int audioMode = mAudioManager.getRingerMode();
        if (AudioManager.RINGER_MODE_SILENT == audioMode || AudioManager.RINGER_MODE_VIBRATE  == audioMode) {
            result = true;
        }

        return result;
    }
    
    /**
     * Copies the array into an ArrayList because Arrays.asList alone is fixed-size and cannot be
     * added to.
     */
    public static ArrayList<String> loadStringArray(Resources resources, int arrayId) {
        String[] sArray = resources.getStringArray(arrayId);
        return new ArrayList<>(Arrays.asList(sArray));
    }

    /**
     * From API 23, returns whether overlay drawing is allowed. If it is not, it opens the
     * overlay-permission screen for this package through the fragment with request code 5005 and
     * still returns false; the outcome arrives later in the fragment's onActivityResult. Below API
     * 23 it returns true.
     */
    public static boolean checkFloatWindowPermission(Context context, Fragment fragment) {
        boolean flag = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = Settings.canDrawOverlays(context);
            if (!flag) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + fragment.getActivity().getPackageName()));
                fragment.startActivityForResult(intent, 5005);
            }
        } else {
            return true;
        }
        return flag;
    }

    /**
     * Calls unPair from API 30 and disconnectHidProfile below it.
     */
    public static void disconnectHidOrUnPair(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= ANDROID_R) {
            unPair(bluetoothDevice);
        } else {
            disconnectHidProfile(bluetoothDevice);
        }
    }

    public static void unPair(BluetoothDevice bluetoothDevice) {
    }

    public static void connectHidProfile(BluetoothDevice bluetoothDevice) {
    }

    public static void disconnectHidProfile(BluetoothDevice bluetoothDevice) {
    }

    /**
     * Produces a bitmap of exactly newWidth by newHeight, ignoring aspect ratio. The source is
     * recycled unless createScaledBitmap handed back the same object, so callers must not use
     * originBitmap afterwards when a new bitmap came back.
     */
    public static Bitmap scaleBitmap(Bitmap originBitmap, int newWidth, int newHeight) {
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newBitmap = Bitmap.createScaledBitmap(originBitmap, newWidth, newHeight, false);
        if (newBitmap.equals(originBitmap)) {
            return newBitmap;
        }
        originBitmap.recycle();
        return newBitmap;
    }

    /**
     * Builds the path cumulatively: ("/a", "/b") checks /a and then /a/b, creating each missing
     * level with mkdir. It stops with false at the first level that cannot be created. Every piece
     * after the first needs its own leading separator because nothing is inserted between pieces.
     */
    public static boolean checkPath(String... paths) {
        StringBuilder tempPath = new StringBuilder();
        for (String s : paths) {
            tempPath.append(s);
            File path = new File(tempPath.toString());
            if (!path.exists()) {
                if (!path.mkdir()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Above API 21, rasterizes the drawable at its intrinsic size onto an ARGB_8888 canvas, which
     * is how a vector drawable becomes a bitmap; otherwise the resource is decoded directly.
     */
    public static Bitmap getBitmapFromVector(Context context, int vectorDrawableId) {
        Bitmap bitmap = null;
        if (Build.VERSION.SDK_INT > 21) {
            Drawable vectorDrawable = context.getDrawable(vectorDrawableId);
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(), vectorDrawableId);
        }
        return bitmap;
    }

    /**
     * Always starts from an empty file by deleting any existing one first. Returns null if the
     * delete fails, the create fails or an IOException occurs, so callers must check for null.
     */
    public static File createFile(@Nonnull String fileName) {
        Logs.d(TAG_DEBUG, "createFile fileName = " + fileName);
        File binaryFile = new File(fileName);
        boolean created = false;
        try {
            if (binaryFile.exists()) {
                boolean res = binaryFile.delete();
                if (res) {
                    created = binaryFile.createNewFile();
                }
            } else {
                created = binaryFile.createNewFile();
            }
        } catch (IOException e) {
            Logs.e(TAG_DEBUG, "createFile exception e = " + e);
        }
        if (created) {
            return binaryFile;
        } else {
            return null;
        }
    }

    /**
     * Writes WEBP at quality 100 and returns false on any exception. The finally block closes the
     * stream again to cover a failure before the first close.
     */
    public static boolean saveAsComPressedWEBP(@Nonnull File file, @Nonnull Bitmap bitmap) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            //输出WEBP格式
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception e) {
            Logs.e(TAG_DEBUG, "SaveBitmapTask save bmp exception e = " + e);
            return false;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Same flow as saveAsComPressedWEBP but writes PNG, which is lossless, so the quality argument
     * has no effect.
     */
    public static boolean saveAsPng(@Nonnull File file, @Nonnull Bitmap bitmap) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            //输出PNG格式
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bufferedOutputStream);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception e) {
            Logs.e(TAG_DEBUG, "SaveBitmapTask save bmp exception e = " + e);
            return false;
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Writes s little-endian and returns start + 2: for 0x1234 at start 0, dst[0] is 0x34 and
     * dst[1] is 0x12. dst needs room up to start + 1.
     */
    private static int shortToByteArray(short s, byte[] dst, int start) {
        int temIndex = start + 1;
        dst[temIndex] = (byte) (s >> 8 & 0xFF);
        dst[start] = (byte) (s & 0xFF);
        return temIndex + 1;
    }

    /**
     * Ensures only the parent directory, one level deep via mkdir, so a missing grandparent gives
     * false. A file with no parent also gives false, and the file itself is never created.
     */
    public static boolean checkFileExistingOrCreate(File file) {
        try {
            File dictory = file.getParentFile();
            if (dictory == null) {
                return false;
            }
            boolean exist = true;
            if (!dictory.exists()) {
                exist = dictory.mkdir();
            }
            return exist;
        } catch (Exception e) {
            Log.e(TAG_DEBUG, "Error check or create file", e);
            return false;
        }
    }

    public static boolean isCurWatchDisConnected() {
        return false;
    }

    /**
     * False both when the device has no Bluetooth adapter and when the adapter is off.
     */
    public static boolean isBluetoothOn() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled());
    }

    /**
     * True only on the main thread; a worker without a looper gets null from myLooper, which never
     * equals the main looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * rotateDegree is an EXIF orientation code, not a number of degrees. Any code other than
     * ROTATE_90, 180 or 270 returns b itself. For 90 and 270, w and h are swapped before the pivot
     * is computed. The rotated result is a new bitmap, and b is not recycled.
     */
    public static Bitmap getRotateBitmap(Bitmap b, int rotateDegree) {
        Matrix matrix = new Matrix();
        int w = b.getWidth();
        int h = b.getHeight();
        if (rotateDegree == ExifInterface.ORIENTATION_ROTATE_90 || rotateDegree == ExifInterface.ORIENTATION_ROTATE_270) {
            w = b.getHeight();
            h = b.getWidth();
        }
        switch (rotateDegree) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90, (float) w / 2, (float) h / 2);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180, (float) w / 2, (float) h / 2);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270, (float) w / 2, (float) h / 2);
                break;
            default:
                return b;
        }
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
    }

    /**
     * Case-insensitive match against six fixed package names; a null packageName gives false
     * because equalsIgnoreCase accepts null.
     */
    public static boolean isHideApp(String packageName) {
        boolean result = SPORTS.equalsIgnoreCase(packageName)
                || BEAUTIFY.equalsIgnoreCase(packageName)
                || NUBIA_HEALTH.equalsIgnoreCase(packageName)
                || NUBIA_THEME_MANAGER.equalsIgnoreCase(packageName)
                || TENCENT_QQ_MUSIC.equalsIgnoreCase(packageName)
                || NUBIA_ABROAD.equalsIgnoreCase(packageName);
        return result;
    }

    /**
     * Packs the top 5 bits of bits 16-23, the top 6 bits of bits 8-15 and the top 5 bits of bits
     * 0-7 into 16 bits, in that order. For example, 0xFF0000 gives 0xF800 and 0x0000FF gives
     * 0x001F.
     */
    private static int RGB888ToRGB565(int rgb888) {
        int blue = (rgb888 >> (3 + 8 + 8)) & 0x001F;
        int green = (rgb888 >> (2 + 8)) & 0x003F;
        int red = (rgb888 >> (3)) & 0x001F;
        return (blue << 11) + (green << 5) + (red << 0);
    }

    /**
     * Tries createFromPath first and decodes through a stream only if that yields null. Returns
     * null if both fail or the file is missing, and the stream is closed after either outcome.
     */
    @Nullable
    public static Drawable getDrawable(String path) {
        Drawable drawable = Drawable.createFromPath(path);
        Logs.d(TAG_DEBUG, "drawable createFromPath is " + ((null == drawable) ? "null" : "not null"));
        if (drawable == null) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(new File(path));
                drawable = Drawable.createFromStream(inputStream, path);
                Logs.d(TAG_DEBUG, "drawable createFromStream is " + ((null == drawable) ? "null" : "not null"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return drawable;
    }

    /**
     * A null setting does not equal "24", so an unset value counts as not 24-hour.
     */
    public static boolean isTime24HourFormat(ContentResolver resolver) {
        String timeFormat = Settings.System.getString(resolver, Settings.System.TIME_12_24);
        return TIME_24_HOURS.equalsIgnoreCase(timeFormat);
    }

    /**
     * Any exception, such as no activity matching the intent, is logged and dropped, so the caller
     * gets no signal of failure.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG_DEBUG, "Error : ", e);
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.625 is 26.25,
     * plus 0.5 gives 26.75, which becomes 26. Negative inputs round toward zero instead.
     */
    public static int dp2px(float dpValue) {
        float scale = LivebudsApplication.sAppContext.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Masks uiMode down to its night bits, so only NIGHT_YES gives true and an undefined night
     * mode gives false.
     */
    public static boolean isDarkMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return Configuration.UI_MODE_NIGHT_YES == currentNightMode;
    }

    /**
     * Reads the ID once and caches it. A shorter ID is left-padded with zeros to 16 characters, so
     * "abc" becomes thirteen zeros followed by "abc". The cache is filled before the lookup, so an
     * empty or failed lookup also sticks for the life of the process.
     */
    public static String getAndroidId(Context context) {
        if (sAndroidId != null) {
            return sAndroidId;
        }
        sAndroidId = "";
        try {
            String id = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            if (!TextUtils.isEmpty(id)) {
                if (id.length() < ANDROIDID_LENGTH) {
                    StringBuilder sb = new StringBuilder();
                    int dif = ANDROIDID_LENGTH - id.length();
                    for (int i = 0; i < dif; i++) {
                        sb.append("0");
                    }
                    id = sb.append(id).toString();
                }
                sAndroidId = id;
            }
        } catch (Exception e) {
            Logs.e(TAG_DEBUG,"getAndroidId error = " + e);
        }
        return sAndroidId;
    }

    /**
     * Null or empty input gives false; otherwise the result is true only for http and https URLs.
     */
    public static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * Asks LauncherApps about the current user, so a package that is installed but disabled also
     * gives false; any exception is swallowed and gives false.
     */
    public static boolean isAPKInstalled(Context context, String pkgName) {
        try {
            LauncherApps m_launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            return m_launcherApps.isPackageEnabled(pkgName, android.os.Process.myUserHandle());
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isMonkeyRunning() {
        return isMonkeyRunning(false);
    }

    /**
     * Returns the cached flag unless refresh is true; if the query throws, false is cached.
     */
    public static boolean isMonkeyRunning(boolean refresh) {
        if (!refresh && (sMonkeyRunning != null)) {
            return sMonkeyRunning;
        }
        try {
            sMonkeyRunning = ActivityManager.isUserAMonkey();
        } catch (Exception e) {
            sMonkeyRunning = false;
            Logs.e(TAG_DEBUG ,"isMonkeyRunning, exception = " + e);
        }
        Logs.d(TAG_DEBUG,"isMonkeyRunning, result = " + sMonkeyRunning);
        return sMonkeyRunning;
    }

    /**
     * Keeps only the last segment of remoteUrl: one ending in /img/a.png maps to
     * <filesDir>/banner/a.png.m.
     */
    public static String getBannerResourceFilePath(Context context, String remoteUrl) {
        File file = new File(remoteUrl);
        String path = context.getFilesDir().getAbsolutePath() + File.separator + FOLDER_NAME + File.separator + file.getName() + FILE_NAME_SUFFIX;
        return path;
    }

    /**
     * Starts the package's launch intent. Returns false for an empty name, a package with no
     * launchable activity, or a failed start.
     */
    public static boolean jumpToThirdAppMainAty(Context context, String aPackageName) {
        if (TextUtils.isEmpty(aPackageName)) {
            return false;
        }
        boolean result = false;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(aPackageName);
        if (intent == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            result = true;
        } catch (Exception e) {
            Logs.e(TAG_DEBUG,"jumpToThirdAppMainAty error = " + e);
        }
        return result;
    }

    /**
     * True only if building and starting the intent did not throw; any exception, including one
     * from parsing aData, is logged and gives false.
     */
    public static boolean jumpToAtyByData(Context context, String aData) {
        boolean result = false;
        try {
            context.startActivity(getJumpToAtyByDataIntent(context, aData));
            result = true;
        } catch (Exception e) {
            Logs.e(TAG_DEBUG,"jumpToAtyByData error. data= "
                    + aData + " exception = " + e);
        }

        return result;
    }

    /**
     * Builds an implicit VIEW intent with NEW_TASK, which a non-activity context needs in order to
     * start an activity. Component and selector are cleared so only the data URI selects the
     * target.
     */
    public static Intent getJumpToAtyByDataIntent(Context context, String aData) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(aData));
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Does nothing for an empty url. If starting fails, for example because no app handles the
     * URI, it logs the error and shows a toast.
     */
    public static void openWithBrowser(Context context, String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Logs.e(TAG_DEBUG,"openWithBrowser error = " + e);
            Toast.makeText(context, R.string.no_webview_install, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies str as plain text and confirms with a toast; empty input is ignored, and any failure
     * is only logged.
     */
    public static void clipStr(Context context, String str) {
        if (TextUtils.isEmpty(str))
            return;
        try {
            ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            myClipboard.setText(str);
            Toast.makeText(context, context.getResources().getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logs.e(TAG_DEBUG,"clipUrl error = " + e);
        }
    }
}
