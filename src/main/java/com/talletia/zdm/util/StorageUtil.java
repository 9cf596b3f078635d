/*
 * Wraps one private SharedPreferences store named "storage.xml" for typed values, and adds helpers
 * for the external cache path and recursive directory deletion. Every getter and setter opens the
 * same store by name, so values written by one method can be read by any other.
 */
package com.talletia.zdm.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 存储工具类
 */
public class StorageUtil {

/**
 * get external cache dir
 * @param context
 * @return /sdcard/Android/data/<application package>/cache
 */
public static String getExternalCacheDirPath(Context context) {
	File cacheDir = context.getExternalCacheDir();
	
	// Returns null when external storage has no cache dir; a non-null result is an absolute path.
	return cacheDir == null ? null : context.getExternalCacheDir().getAbsolutePath();
}

public static void saveInt(Context context, String key, int value){
	LogUtil.logDebug("key = " + key + ", value = " + value);
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	// apply updates the in-memory values at once and writes to disk asynchronously, so a read
	// right after this sees the new value.
	sharedPreferences.edit().putInt(key, value).apply();
}

public static void saveLong(Context context, String key, long value){
	LogUtil.logDebug("key = " + key + ", value = " + value);
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	sharedPreferences.edit().putLong(key, value).apply();
}

public static void saveString(Context context, String key, String value){
	LogUtil.logDebug("key = " + key + ", value = " + value);
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	sharedPreferences.edit().putString(key, value).apply();
}

public static void saveBoolean(Context context, String key, boolean value){
	// Unlike the other setters, this one does not log the value it saves.
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	sharedPreferences.edit().putBoolean(key, value).apply();
}

public static int getInt(Context context, String key, int defaultValue){
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	int result = sharedPreferences.getInt(key, defaultValue);
	LogUtil.logDebug("key = " + key + ", result = " + result);
	return result;
}

public static long getLong(Context context, String key, long defaultValue){
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	long result = sharedPreferences.getLong(key, defaultValue);
	LogUtil.logDebug("key = " + key + ", result = " + result);
	return result;
}

public static String getString(Context context, String key, String defaultValue){
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	String result = sharedPreferences.getString(key, defaultValue);
	LogUtil.logDebug("key = " + key + ", result = " + result);
	return result;
}

public static boolean getBoolean(Context context, String key, boolean defaultValue){
	SharedPreferences sharedPreferences = context.getSharedPreferences("storage.xml", Context.MODE_PRIVATE);
	boolean result = sharedPreferences.getBoolean(key, defaultValue);
	LogUtil.logDebug("key = " + key + ", result = " + result);
	return result;
}

/**
 * Deletes a directory tree depth-first. It returns false if the path is missing or is not a
 * directory, and stops at the first child that fails, leaving the remaining entries in place.
 */
public static boolean deleteDirectory(String dirName) {
	String dir = dirName;
	if (!dir.endsWith(File.separator)) {
		// A trailing separator is added before the File is built.
		dir = dir + File.separator;
	}

	File dirFile = new File(dir);
	if ((!dirFile.exists()) || (!dirFile.isDirectory())) {
		return false;
	}
	boolean flag = true;
	File[] files = dirFile.listFiles();
	for (int i = 0; i < files.length; i++) {
		if (files[i].isFile()) {
			flag = deleteFile(files[i].getAbsolutePath());
		} else {
			flag = deleteDirectory(files[i].getAbsolutePath());
		}
		LogUtil.logDebug(" file: " + files[i] + ", delete flag: "
				+ flag);

		if (!flag) {
			break;
		}
	}

	if (!flag) {
		return false;
	}
	// The directory itself is removed only after all its children were deleted.
	return dirFile.delete();
}

private static boolean deleteFile(String fileName) {
	File file = new File(fileName);
	// Only regular files are deleted; a missing path or a directory gives false.
	if ((file.isFile()) && (file.exists())) {
		return file.delete();
	}
	return false;
}

}
