/*
 * Typed wrapper over one plain SharedPreferences file named "livebuds". Its handle is static and
 * shared, opened either by init or, lazily, from LivebudsApplication.sAppContext on the first
 * accessor call. Writes use apply, which updates memory at once and writes to disk in the
 * background. When no handle can be obtained, getters return the caller's default, except
 * getStringSet, which returns null.
 */
package com.talletia.livebudsapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.LivebudsApplication;

import java.util.Set;

public class SharedPreferencesManager {
    private static final String NAME_SPORTS = "livebuds";
    @Nullable
    private static SharedPreferences sPre;

    private static final String EMPTY = "";

    /**
     * Only the first call that finds no handle has any effect; a later init with a different
     * context changes nothing.
     */
    public static void init(Context context) {
        if (null == sPre) {
            sPre = context.getSharedPreferences(NAME_SPORTS, Context.MODE_PRIVATE);
        }
    }

    /**
     * Each accessor calls this first, so init is optional as long as the application context is
     * already set.
     */
    private static void checkNull() {
        if (null == sPre) {
            sPre = LivebudsApplication.sAppContext.getSharedPreferences(NAME_SPORTS, Context.MODE_PRIVATE);
        }
    }

    public static void remove(String key) {
        checkNull();
        if (null != sPre) {
            sPre.edit().remove(key).apply();
        }
    }

    public static void putInt(String key, int value) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putInt(key, value).apply();
        }
    }

    public static int getInt(String key, int default_value) {
        checkNull();
        return null != sPre ? sPre.getInt(key, default_value) : default_value;
    }

    public static void putBoolean(String key, boolean value) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean default_value) {
        checkNull();
        return null != sPre ? sPre.getBoolean(key, default_value) : default_value;
    }

    public static void putString(String key, String value) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putString(key, value).apply();
        }
    }

    public static String getString(String key) {
        checkNull();
        // A missing key reads as "", the same as an unavailable store.
        return null != sPre ? getString(key, EMPTY) : EMPTY;
    }

    public static String getString(String key, String default_value) {
        checkNull();
        return null != sPre ? sPre.getString(key, default_value) : default_value;
    }

    public static void putLong(String key, long value) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putLong(key, value).apply();
        }
    }

    public static long getLong(String key, long default_value) {
        checkNull();
        return null != sPre ? sPre.getLong(key, default_value) : default_value;
    }

    public static void putFloat(String key, float value) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putFloat(key, value).apply();
        }
    }

    public static float getFloat(String key, float default_value) {
        checkNull();
        return null != sPre ? sPre.getFloat(key, default_value) : default_value;
    }


    @Nullable
    public static Set<String> getStringSet(String key, @Nullable Set<String> array) {
        checkNull();
        // The default passed in is returned only when the key is absent; if the store cannot be
        // opened, the result is null. The set returned by SharedPreferences should not be modified
        // by callers.
        return null != sPre ? sPre.getStringSet(key, array) : null;
    }

    public static void putStringSet(String key, @Nullable Set<String> array) {
        checkNull();
        if (null != sPre) {
            sPre.edit().putStringSet(key, array).apply();
        }
    }

    public static boolean contains(String key) {
        checkNull();
        // Also false when the store cannot be opened, so an unavailable store looks the same as a
        // missing key.
        return null != sPre && sPre.contains(key);
    }
}
