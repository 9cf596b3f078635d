/*
 * Helpers for login screens. They check and mask mainland China mobile numbers that may carry a
 * "86" or "+86" prefix, validate passwords with regular expressions, debounce clicks, and query
 * network state through ConnectivityManager. lastClickTime is a single static value shared by
 * every caller of isFastClick. hasNetwork uses LivebudsApplication.sAppContext, while the other
 * network checks take a context as a parameter.
 */
package com.talletia.livebudsapp.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.talletia.livebudsapp.LivebudsApplication;

import java.util.regex.Pattern;

public class LoginUtils {

    private static final String PHONE_START_A = "86";
    private static final String PHONE_START_B = "+86";
    private static final String KSPASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private static final String MASK_PHONE = "****";
    private static final int PHONE_NUMBER_LEN = 11;
    /**
     * Threshold in milliseconds for isFastClick.
     */
    private static final int MIN_DELAY_TIME = 500;
    private static long lastClickTime = 0;

    /**
     * Allows an optional "86" that may itself have a "+" in front, followed by exactly 11 digits,
     * and matches() must consume the whole string. "13812345678" and "+8613812345678" match;
     * "+13812345678" does not, because a lone "+" is not allowed.
     */
    private static final Pattern PATTERN = Pattern.compile("^((\\+{0,1}86){0,1})(\\d){11}");

    public static boolean isChinaMobile(String phoneNumber) {
        return PATTERN.matcher(phoneNumber).matches();
    }


    /**
     * 手机号脱敏
     *
     * @param phoneNumber Mobile phone number
     * @return Desensitized phone number
     */
    public static String maskNumber(String phoneNumber) {
        // Null or empty input returns null, the same result as an unsupported format.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        StringBuilder phoneNum = new StringBuilder();
        // Keeps the first 3 and the last 4 characters: "13812345678" becomes "138****5678".
        if (phoneNumber.length() == PHONE_NUMBER_LEN) { // 11
            phoneNum.append(phoneNumber.substring(0, 3))
                    .append(MASK_PHONE)
                    .append(phoneNumber.substring(7, 11));
        } else if (phoneNumber.length() == PHONE_NUMBER_LEN + 2
                && phoneNumber.startsWith(PHONE_START_A)) { // "86" prefix, without "+"
            // "8613812345678" becomes "86138****5678": the prefix and the first 3 digits are kept.
            phoneNum.append(phoneNumber.substring(0, 5))
                    .append(MASK_PHONE)
                    .append(phoneNumber.substring(9, 13));
        } else if (phoneNumber.length() == PHONE_NUMBER_LEN + 3
                && phoneNumber.startsWith(PHONE_START_B)) { // "+86" prefix, with "+"
            // "+8613812345678" becomes "+86138****5678".
            phoneNum.append(phoneNumber.substring(0, 6))
                    .append(MASK_PHONE)
                    .append(phoneNumber.substring(10, 14));
        } else {
            // Any other length or prefix gives null rather than the unmasked input.
            return null;
        }
        return phoneNum.toString();
    }

    /**
     * 密码长度校验
     *
     * @param password 密码
     * @return 返回校验结果
     */
    public static boolean checkLoginPasswordLength(String password) {
        // Accepts any 6 to 16 characters; "." does not match line terminators, so a password
        // containing a newline fails.
        return Pattern.matches("^.{6,16}$", password);
    }

    /**
     * 密码正确性校验
     *
     * @param password 密码
     * @return 返回校验结果
     */
    public static boolean checkLoginPassword(String password) {
        // Each lookahead requires at least one digit, one uppercase and one lowercase letter
        // somewhere in the string. "abc123" fails because it has no uppercase letter; "Abc123"
        // passes.
        return Pattern.matches("^(?=.*[0-9].*)(?=.*[A-Z].*)(?=.*[a-z].*).{6,16}$", password);
    }

    /**
     * 判断是否有网络
     *
     * @return true if has network, otherwise return false
     */
    public static boolean hasNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        // Only tests that active network info exists; its connected state is not checked.
        return info != null;
    }

    /**
     * 获取网络信息
     */
    private static NetworkInfo getActiveNetworkInfo() {
        try {
            // Any exception, including a null application context, ends in null, so hasNetwork
            // returns false.
            return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 获取系统服务
     */
    private static Object getSystemService(String name) {
        return LivebudsApplication.sAppContext.getSystemService(name);
    }

    /**
     * 是否未快速点击
     *
     * @return true：当前处于快速点击状态  false: 当前没有快速点击
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long diff = time - lastClickTime;
        boolean isFast = diff < MIN_DELAY_TIME;
        // The time is saved even when the click counts as fast. With taps at 400 ms intervals, the
        // first tap returns false and every later tap returns true, because each is compared with
        // the tap just before it.
        lastClickTime = time;
        return isFast;
    }

    public static boolean isWiFiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From API 23 the active network's transport is checked; earlier versions use the
        // deprecated NetworkInfo type together with isConnected.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (null != connectivityManager) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                return networkCapabilities != null
                        && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        } else {
            if (null != connectivityManager) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null
                        && networkInfo.isConnected()
                        && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return false;
    }

    /**
     * 判断蜂窝是否开启
     *
     * @param context 应用上下文
     * @return 判断蜂窝是否连接
     */
    public static boolean isMobileNetConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (null != connectivityManager) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                return networkCapabilities != null
                        && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }
        } else {
            if (null != connectivityManager) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null
                        && networkInfo.isConnected()
                        && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            }
        }
        return false;
    }

    /**
     * 查看网络状态
     *
     * @param context 上下文
     * @return 是否连接
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {

                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}
