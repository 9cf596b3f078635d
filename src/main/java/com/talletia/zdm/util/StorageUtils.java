/*
 * Chooses the folder for the downloaded package. It prefers the external cache dir and falls back
 * to internal files when that is null, then creates a fota subfolder there if it is absent.
 */
package com.talletia.zdm.util;

import android.content.Context;

import java.io.File;

/**
 * Where the downloaded package goes: <external cache or files>/fota/update.zip.
 */
public class StorageUtils {
    private static final String PACKAGE_NAME = "update.zip";

    public static String findSdcardPath(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "fota");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getFileName(Context context) {
        return PACKAGE_NAME;
    }
}
