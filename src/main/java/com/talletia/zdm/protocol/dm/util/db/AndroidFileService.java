/*
 * Records per-thread download progress in a SQLite table keyed by download path, and decides where
 * an update file is stored and whether there is room for it. The singleton's getData, save, update
 * and delete calls read and write rows of filedownlog through DBOpenHelper, and each call opens
 * and closes its own database handle. isSufficientMemory sets programURL to the OTA save path and
 * persists it. getSaveDir later reloads that path if it is empty, builds the static upfileURL from
 * it plus the OTA file name, and stores the result under "up_file_uri". getUpfileURL falls back to
 * that stored value, and clearAll resets it.
 */
package com.talletia.zdm.protocol.dm.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StatFs;

import com.talletia.zdm.protocol.dm.configuration.AndroidConfiguration;
import com.talletia.zdm.protocol.dm.controller.AndroidController;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.UpdateFileManager;
import com.talletia.zdm.util.storage.FileService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AndroidFileService implements FileService {
    private static final String TAG = "AndroidFileService";
    private DBOpenHelper openHelper;

    private static AndroidFileService me = null;
    private Context context;
    /**
     * 50 << 20 is 50 × 1,048,576 = 52,428,800 bytes, the margin that getNeedSpace adds.
     */
    private static final long exNeedSize = 50 << 20;// 50M
    private String programURL = "";
    
    /**
     * Shared by all callers and mirrored under the "up_file_uri" key; an empty value makes
     * getUpfileURL reload it from configuration.
     */
    public static String upfileURL="";
    private static final String CONF_KEY_PROGRAM_URL = "key_program_url";

    private AndroidFileService(final Context context) {
        openHelper = DBOpenHelper.getInstance(context);
        this.context = context;
    }

    /**
     * Creates the instance on first call; the context passed on later calls is ignored, so the
     * first caller's context is kept.
     */
    public synchronized static AndroidFileService getInstance(final Context context) {
        if (me == null) {
            me = new AndroidFileService(context);
        }
        return me;
    }

    @Override
    public void init() {
    }

    /**
     * Builds a map of thread id to bytes downloaded for the path, and returns an empty map when no
     * rows match; if a thread id appears twice, the row read last wins.
     */
    public Map<Integer, Long> getData(final String downPath) {
        SQLiteDatabase db = this.openHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select threadid, downlength from filedownlog where downpath=?",
                new String[] { downPath });
        Map<Integer, Long> data = new HashMap<Integer, Long>();
        while (cursor.moveToNext()) {
            data.put(cursor.getInt(0), cursor.getLong(1));
        }
        cursor.close();
        db.close();
        return data;
    }

    /**
     * Inserts one row per entry inside a single transaction, so either every row is written or
     * none; it inserts rather than updates, so existing rows for the path stay.
     */
    public void save(final String downPath, final Map<Integer, Long> map) {
        SQLiteDatabase db = this.openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, Long> entry : map.entrySet()) {
                db.execSQL("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)", new Object[] { downPath, entry.getKey(), entry.getValue() });
            }
            db.setTransactionSuccessful();
        } finally {
            // Without the setTransactionSuccessful call, for example when an insert throws,
            // endTransaction rolls back every insert.
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Overwrites the downloaded length of one thread's row; if no row matches the path and thread,
     * nothing changes.
     */
    public void update(final String downPath, final int threadid, final long pos) {
        SQLiteDatabase db = this.openHelper.getWritableDatabase();
        db.execSQL("update filedownlog set downlength=? where downpath=? and threadid=?",
                new Object[] { pos, downPath, threadid });
        db.close();
    }

    /**
     * Errors are logged and not rethrown, and the handle is closed in finally whether or not the
     * delete succeeded.
     */
    public void delete(final String downPath) {
        SQLiteDatabase db = null;
        try {
            db = this.openHelper.getWritableDatabase();
            db.execSQL("delete from filedownlog where downpath=?", new Object[] { downPath });
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e("DB delete error!"+e.getLocalizedMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
    }

    public void clearAll() {
    	SQLiteDatabase db = null;
    	MyLog.d("clear All");
        try {
        	db = this.openHelper.getWritableDatabase();
            db.execSQL("delete from filedownlog ;");
        } catch (Exception e) {
            e.printStackTrace();
            MyLog.e("DB clear error!"+e.getLocalizedMessage());
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        // Clearing progress also forgets the update file location, both in the static field and in
        // stored configuration.
        upfileURL="";
        saveUpdateFileNameToConfigFile();
    }

    public File getSaveDir() {
        // programURL stays empty until isSufficientMemory runs in this process, so the value it
        // persisted is used instead.
        if("".equals(programURL)) {
        	programURL = loadProgramURL();
        }
        
        // For example, programURL "/sdcard/ota" and file name "update.zip" give
        // "/sdcard/ota/update.zip".
        upfileURL=programURL+"/"+UpdateFileManager.getOtaFileSaveName(context);
        saveUpdateFileNameToConfigFile();
        MyLog.d("upfileURL="+upfileURL);
        
        return new File(programURL);
    }

    private void saveProgramURL() {
        AndroidConfiguration conf = AndroidConfiguration.getInstance(context);
        conf.saveStringKey(CONF_KEY_PROGRAM_URL, this.programURL);
    }

    private String loadProgramURL() {
        AndroidConfiguration conf = AndroidConfiguration.getInstance(context);
        return conf.loadStringKey(CONF_KEY_PROGRAM_URL, "");
    }
    
    
	public String getSaveFileName() {
		return UpdateFileManager.getOtaFileSaveName(context);
	}
	
	
	private void saveUpdateFileNameToConfigFile() {
		AndroidConfiguration conf = AndroidConfiguration.getInstance(context);
		conf.saveStringKey("up_file_uri", upfileURL);
	}

	private String getSavedUpdateFileName() {
		AndroidConfiguration conf = AndroidConfiguration.getInstance(context);
		String val = conf.loadStringKey("up_file_uri", "");
		return val;
	}

    
    /**
     * When the controller reports a positive current package size, the requirement drops to 0; the
     * comparison is strict, so 0 free bytes still fails.
     */
    public boolean isSufficientMemory(final long size) {
        long currentPkgSize = AndroidController.getInstance(context).getMmiController().getCurrentSize();
        MyLog.d("currentPkgSize = " + currentPkgSize);

        long needable = size;
        if (currentPkgSize > 0) {
            needable = 0;
        }
        boolean memoryResult = getSDcardAvailSpace(context) > needable;

        // Each check also records the OTA save path as programURL and persists it for a later
        // getSaveDir call.
        programURL = getExternalSDPath(context);

        saveProgramURL();
        return memoryResult;
    }

    /**
     * Stores the size and description under "dd_size" and "dd_description" both before and after
     * the space check.
     */
    public boolean isSufficientMemory(final long size, final String ddProperty) {
        AndroidConfiguration.getInstance(context).saveStringKey("dd_size", "" + size);
        AndroidConfiguration.getInstance(context).saveStringKey("dd_description", ddProperty);

        boolean memoryResult = isSufficientMemory(size);
        MyLog.i("isSufficientMemory memoryResult= " + memoryResult);

        AndroidConfiguration.getInstance(context).saveStringKey("dd_size", "" + size);
        AndroidConfiguration.getInstance(context).saveStringKey("dd_description", ddProperty);

        return memoryResult;
    }
    
	/**
	 * When the static field is empty, loads "up_file_uri" from configuration and keeps it in the
	 * field for later calls.
	 */
	public String getUpfileURL() {
		Assert.isNotNull(upfileURL);
		if (upfileURL.equals("")) {
			MyLog.d("AndroidFileService getUpfileURL because upfileURL=\"\"");
			upfileURL = AndroidConfiguration.getInstance(context)
					.loadStringKey("up_file_uri", "");
		}
		MyLog.d("AndroidFileService getUpfileURL ###upfileURL = " + upfileURL);
		return upfileURL;
	}
	
	public static void setUpfileURL(String upfileURL) {
		AndroidFileService.upfileURL = upfileURL;
	}

    /**
     * Free bytes are available blocks times block size at the OTA save path; a null or blank path
     * gives 0.
     */
    public static long getSDcardAvailSpace(Context context) {
        long sdcardSize = 0;
        String sdcardPath;
        if ((null != getExternalSDPath(context))
                && ((sdcardPath = getExternalSDPath(context)) != null) && (sdcardPath.trim().length() != 0)) {
            final StatFs statfs = new StatFs(sdcardPath);
            long blocksize = statfs.getBlockSizeLong();
            sdcardSize = (statfs.getAvailableBlocksLong()) * blocksize;
        }

        MyLog.d("sdcardSize=" + sdcardSize);
        return sdcardSize;
    }
    
    
    /**
     * The value is in bytes, the product of available blocks and block size on /data.
     */
    public static long getDataAvailSpace() {
        long availKB = 0;
        String sysdataPath = "/data";
        final StatFs statfs = new StatFs(sysdataPath);
        long blocksize = statfs.getBlockSizeLong();
        availKB = (statfs.getAvailableBlocksLong()) * blocksize;
        MyLog.d("availKB=" + availKB);
        return availKB;
    }
    public static long getCacheAvailSpace() {
        long availKB = 0;
        String sysdataPath = "/cache";
        final StatFs statfs = new StatFs(sysdataPath);
        long blocksize = statfs.getBlockSizeLong();
        availKB = (statfs.getAvailableBlocksLong()) * blocksize;
        MyLog.d("avail cache KB=" + availKB);
        return availKB;
    }
    public static String getExternalSDPath(Context context) {
        return UpdateFileManager.getOtaFileSavePath(context);
        
    }

    /**
     * For example, m = 104,857,600 (100 MB) gives 157,286,400.
     */
    public static long getNeedSpace(long m) {
        return m + exNeedSize;
    }

}
