/*
 * Persists string values by key in a private SharedPreferences file, so one component can save a
 * path and another load it later.
 */
package com.talletia.zdm.fota.model.ota.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Per-ear image paths ("ota_file_daul_right" / "ota_file_daul_left") handed from the installer
 * to the OTA driver.
 */
public class OtaFileStore {
    private static final String PREFS = "ota_file_store";

    public static void save(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String load(Context context, String key) {
        // A key that was never saved loads as an empty string, not null.
        return prefs(context).getString(key, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
