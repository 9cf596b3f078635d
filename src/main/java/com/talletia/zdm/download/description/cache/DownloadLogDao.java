/*
 * Stores per-thread download progress in the SQLite table filedownlog and chooses the download
 * directory. Each row holds a download path, a thread id and the bytes downloaded. checkSpace
 * compares free space on the sdcard path with the needed size and records that path as programUrl.
 * getDirectory later turns programUrl into upFileUri. Both values are also saved in ConfigStore,
 * so they can be recovered after the fields are lost. Each database method opens and closes its
 * own handle.
 */
package com.talletia.zdm.download.description.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;

import com.talletia.zdm.fota.session.FotaSessionManager;
import com.talletia.zdm.fota.update.store.ConfigStore;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.StorageUtils;
import com.talletia.zdm.util.cache.CacheStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadLogDao implements CacheStore {
    private String programUrl = "";
    private static DownloadLogDao instance;
    private Context context;
    private DbHelper dbHelper;
    /**
     * Shared static path of the package file; an empty string means it has not been computed yet,
     * and getUpFileUri then reloads it from ConfigStore.
     */
    public static String upFileUri = "";

    private DownloadLogDao(Context context) {
        this.dbHelper = DbHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Synchronized lazy singleton; only the first Context passed in is kept.
     */
    public static synchronized DownloadLogDao getInstance(Context context) {
        if (null == instance) {
            instance = new DownloadLogDao(context);
        }
        return instance;
    }

    /**
     * Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes give
     * 4,096,000. The result is 0 when no sdcard path is found.
     */
    public static long getSdcardAvailableSize(Context context) {
        long size = 0;
        String dir = null;
        if (null != getSdcardPath(context)) {
            dir = getSdcardPath(context);
            if (null != dir && dir.trim().length() != 0) {
                StatFs sf = new StatFs(dir);
                long blockSize = sf.getBlockSizeLong();
                long availCount = sf.getAvailableBlocksLong();
                size = availCount * blockSize;
            }
        }
        LogUtil.logDebug("sdcardSize=" + size);
        return size;
    }

    public static String getSdcardPath(Context context) {
        return StorageUtils.findSdcardPath(context);
    }

    private void saveProgramUrl() {
        ConfigStore.getInstance(context).setString("key_program_url", programUrl);
    }

    private String loadProgramUrl() {
        return ConfigStore.getInstance(context).getString("key_program_url", "");
    }

    private void saveUpFileUri() {
        ConfigStore.getInstance(context).setString("up_file_uri", upFileUri);
    }

    @Override
    public Map<Integer, Long> loadPages(String pathname) {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select threadid, downlength from filedownlog where downpath=?",
                new String[] { pathname });
        Map<Integer, Long> data = new HashMap<Integer, Long>();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getLong(1));
        }
        cursor.close();
        database.close();
        return data;
    }

    @Override
    public void clear() {
        LogUtil.logDebug("clear All");
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.execSQL("delete from filedownlog ;");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("DB clear error!" + e.getLocalizedMessage());
        } finally {
            if (null != database && database.isOpen()) {
                database.close();
            }
        }
        DownloadLogDao.upFileUri = "";
        saveUpFileUri();
    }

    @Override
    public void savePage(String pathName, int threadid, long pos) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("update filedownlog set downlength=? where downpath=? and threadid=?",
                new Object[] { pos, pathName, threadid });
        database.close();
    }

    @Override
    public void savePages(String pathName, Map<Integer, Long> pages) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Map.Entry<Integer, Long> entry : pages.entrySet()) {
                database.execSQL("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
                        new Object[] { pathName, entry.getKey(), entry.getValue() });
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        database.close();
    }

    /**
     * Once any bytes are already downloaded, the needed size drops to 0, so resuming only needs
     * some free space. For example, 50 MB needed with 10 MB done checks free space > 0. The sdcard
     * path is recorded whatever the result.
     */
    public boolean checkSpace(long size) {
        long currentPkgSize = FotaSessionManager.getInstance(context).getProgress().getDownloadedSize();
        LogUtil.logDebug("currentPkgSize = " + currentPkgSize);

        if (currentPkgSize > 0) {
            size = 0;
        }

        boolean result = DownloadLogDao.getSdcardAvailableSize(context) > size;
        programUrl = DownloadLogDao.getSdcardPath(context);
        saveProgramUrl();
        return result;
    }

    @Override
    public boolean hasSpace(long size, String description) {
        ConfigStore.getInstance(context).setString("dd_size", "" + size);
        ConfigStore.getInstance(context).setString("dd_description", description);
        boolean memoryResult = checkSpace(size);
        LogUtil.logInfo("isSufficientMemory memoryResult= " + memoryResult);
        ConfigStore.getInstance(context).setString("dd_size", "" + size);
        ConfigStore.getInstance(context).setString("dd_description", description);
        return memoryResult;
    }

    @Override
    public File getDirectory() {
        if ("".equals(programUrl)) {
            programUrl = loadProgramUrl();
        }
        upFileUri = programUrl + "/" + StorageUtils.getFileName(context);
        saveUpFileUri();
        LogUtil.logDebug("upfileURL=" + upFileUri);
        return new File(programUrl);
    }

    @Override
    public void delete(String pathName) {
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            database.execSQL("delete from filedownlog where downpath=?", new Object[] { pathName });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("DB delete error!" + e.getLocalizedMessage());
        } finally {
            if (null != database && database.isOpen()) {
                database.close();
            }
        }
    }

    @Override
    public String getPath() {
        return StorageUtils.getFileName(context);
    }

    /**
     * Falls back to the value saved in ConfigStore when the in-memory value is empty, for example
     * after clear or in a new process.
     */
    public String getUpFileUri() {
        Assert.assertNotNull(upFileUri);
        if (upFileUri.equals("")) {
            LogUtil.logDebug("AndroidFileService getUpfileURL because upfileURL=\"\"");
            upFileUri = ConfigStore.getInstance(context).getString("up_file_uri", "");
        }
        LogUtil.logDebug("AndroidFileService getUpfileURL ###upfileURL = " + upFileUri);
        return upFileUri;
    }

}
