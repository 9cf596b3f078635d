/*
 * Keeps app-wide settings, preferring an encrypted store and falling back to a plain one when
 * encryption cannot be set up. Every accessor lazily opens both static handles. Writes go to the
 * encrypted store whenever it opened, otherwise to the plain store. Reads first move any key still
 * held in plain storage into the encrypted store and delete it from plain storage, then read it
 * from the encrypted store. init can open both stores early with a given context; otherwise the
 * lazy path uses LivebudsApplication.sAppContext. The guide flag is also cached in memory after
 * its first read.
 */
package com.talletia.livebudsapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.talletia.livebudsapp.LivebudsApplication;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * 【SP】
 */
public class GlobalConfigSpUtil {

    /**
     * Used as the file name for both the plain and the encrypted store.
     */
    private static final String GLOBAL_CONFIG = "LivebudsApp_global_config";
    @Nullable private static SharedPreferences sSp;
    @Nullable private static SharedPreferences encryptedSp;
    @Nullable private static String mMasterKeyAlias;

    /**
     * If an earlier attempt failed and left encryptedSp null, every accessor call retries the
     * whole setup.
     */
    private static void checkEncryptedNull() {
        if (null == encryptedSp) {
            initEncryptedSp();
        }
    }

    /**
     * On GeneralSecurityException or IOException, encryptedSp stays null. Callers then write to
     * and read from plain prefs.
     */
    private static void initEncryptedSp() {
        // 创建/检索用于加密用的主密钥
        try {
            // getOrCreate reuses the AES-256-GCM key under its alias if it already exists,
            // otherwise it generates one.
            mMasterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            encryptedSp = EncryptedSharedPreferences.create(
                GLOBAL_CONFIG,
                mMasterKeyAlias,
                LivebudsApplication.sAppContext,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    private static void checkNull() {
        if (null == sSp) {
            sSp = LivebudsApplication.sAppContext.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        }
    }

    public static void putInt(String key, int value) {
        checkEncryptedNull();
        // The plain store is opened even when the encrypted one succeeds, so the getters can still
        // find and migrate old plaintext keys.
        checkNull();
        if (null != encryptedSp) {
            putEncryptedInt(key, value);
        } else if (null != sSp) {
            sSp.edit().putInt(key, value).apply();
        }
    }

    /**
     * Writes only to the encrypted store; if that store cannot be opened, the value is silently
     * dropped with no plain fallback.
     */
    public static void putEncryptedInt(String key, int value) {
        checkEncryptedNull();
        if (null != encryptedSp) {
            encryptedSp.edit().putInt(key, value).apply();
        }
    }

    /**
     * Migration on read: a plaintext value is copied into encrypted storage, removed from plain,
     * then read back. apply() updates memory at once, so the read sees the copied value. If
     * encrypted storage is missing, the value is read from plain prefs.
     */
    public static int getInt(String key, int defaultValue) {
        checkEncryptedNull();
        checkNull();
        // Example: plain storage holds "k"=5 and encrypted storage has no "k". The value 5 is
        // copied across, "k" is removed from plain storage, and 5 is returned; on later calls
        // plain storage no longer contains the key, so the migration step is skipped.
        if (null != sSp && null != encryptedSp) {
            if (sSp.contains(key)) {
                putEncryptedInt(key, sSp.getInt(key, defaultValue));
                sSp.edit().remove(key).apply();
            }
            return encryptedSp.getInt(key, defaultValue);
        }
        return null != sSp ? sSp.getInt(key, defaultValue) : defaultValue;
    }

    public static void putString(String key, String value) {
        checkEncryptedNull();
        checkNull();
        if (null != encryptedSp) {
            putEncryptedString(key, value);
        } else if (null != sSp) {
            sSp.edit().putString(key, value).apply();
        }
    }

    public static void putEncryptedString(String key, String value) {
        checkEncryptedNull();
        if (null != encryptedSp) {
            encryptedSp.edit().putString(key, value).apply();
        }
    }

    /**
     * Falls back to "" both when the key is absent and when plain storage is unavailable.
     */
    public static String getString(String key) {
        checkEncryptedNull();
        checkNull();
        if (null != sSp) {
            // The sSp check only chooses between delegating and "", and the delegate repeats the
            // same checks itself.
            return getString(key, "");
        } else {
            return "";
        }
    }

    public static String getString(String key, String defaultValue) {
        checkEncryptedNull();
        checkNull();
        // Same migrate-then-read sequence as getInt, applied to string values.
        if (null != sSp && null != encryptedSp) {
            if (sSp.contains(key)) {
                putEncryptedString(key, sSp.getString(key, defaultValue));
                sSp.edit().remove(key).apply();
            }
            return encryptedSp.getString(key, defaultValue);
        }
        return null != sSp ? sSp.getString(key, defaultValue) : defaultValue;
    }

    public static void putBoolean(String key, boolean value) {
        checkEncryptedNull();
        checkNull();
        if (null != encryptedSp) {
            putEncryptedBoolean(key, value);
        } else if (null != sSp) {
            sSp.edit().putBoolean(key, value).apply();
        }
    }

    public static void putEncryptedBoolean(String key, boolean value) {
        checkEncryptedNull();
        if (null != encryptedSp) {
            encryptedSp.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        checkEncryptedNull();
        checkNull();
        if (null != sSp && null != encryptedSp) {
            if (sSp.contains(key)) {
                // Same migrate-then-read sequence as getInt, applied to boolean values.
                putEncryptedBoolean(key, sSp.getBoolean(key, defaultValue));
                sSp.edit().remove(key).apply();
            }
            return encryptedSp.getBoolean(key, defaultValue);
        }
        return null != sSp ? sSp.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * The given context is used only for the plain store; initEncryptedSp still reads
     * LivebudsApplication.sAppContext.
     */
    public static synchronized void init(Context context) {
        if (null == sSp) {
            sSp = context.getSharedPreferences(GLOBAL_CONFIG, Context.MODE_PRIVATE);
        }
        if (null == encryptedSp) {
            initEncryptedSp();
        }
    }

    public static final String KEY_SHOW_LIVEBUDS_GUIDE= "show_livebuds_guide";

    /**
     * Null until the flag is first read or set; after that, reads are served from this field
     * instead of storage.
     */
    @Nullable private static Boolean sShouldShowLivebudsAppGuide;

    public static void setShowLivebudsGuide(boolean showLivebudsGuide) {
        // Comparing against the current value, which loads it if needed, means storage is written
        // only when the flag actually changes.
        if (showLivebudsGuide != shouldShowLivebudsAppGuide()) {
            sShouldShowLivebudsAppGuide = showLivebudsGuide;
            putBoolean(KEY_SHOW_LIVEBUDS_GUIDE, sShouldShowLivebudsAppGuide);
        }
    }

    public static boolean shouldShowLivebudsAppGuide() {
        if (null == sShouldShowLivebudsAppGuide) {
            // Defaults to true, so the guide counts as due until something stores false.
            sShouldShowLivebudsAppGuide = getBoolean(KEY_SHOW_LIVEBUDS_GUIDE, true);
        }
        return sShouldShowLivebudsAppGuide;
    }
}
