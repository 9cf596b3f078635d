/*
 * Keeps the device-management settings in the "zdm" shared preferences and makes sure the files
 * they depend on are usable before the base store is initialized. The first getInstance call
 * builds the singleton, and its constructor runs checkVersion. That method has verifyTree create,
 * version-check and parse tree.xml in the files directory, rebuilding it through a tree copier
 * when a check fails. Then loadServerConfig seeds zdm.xml from assets on first run, restores a
 * cached correlator and applies the asset's server address unless the stored one is marked as
 * modified. Only after both steps do the base initialize and checkVersion run.
 */
package com.talletia.zdm.fota.update.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.zdm.core.tree.loader.XmlTreeLoader.XmlTree;
import com.talletia.zdm.core.tree.loader.XmlTreeLoader;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.g.update.fumo.config.StringResourceReader;
import com.talletia.zdm.g.update.fumo.merge.TreeCopier;
import com.talletia.zdm.g.update.fumo.merge.TreeCopierFactory;
import com.talletia.zdm.g.update.fumo.merge.TreeVersionChecker;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.LogUtil;
import com.talletia.zdm.util.StreamUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * 
 * @ClassName: ConfigStore
 * @Description:configuration store backed by the "zdm" shared preferences.
 * 				verifyTree() rebuilds tree.xml when its version check or load fails,
 * 				loadServerConfig() copies the default config and applies the server address.
 *
 */
public class ConfigStore extends com.talletia.zdm.config.ConfigStore{

	public static boolean enabled = true;
	private Context appContext;
	/**
	 * Created lazily by getInstance; the first caller's Context is kept and used by every later
	 * call.
	 */
	private static ConfigStore instance;
    /**
     * Holds the editor from the latest setValue call; init() commits it, so init relies on
     * setValue having run at least once.
     */
    protected SharedPreferences.Editor editor;

    public boolean modified = false;
    /**
     * Reassigned on every getValue and setValue call rather than opened once.
     */
    protected SharedPreferences prefs;
	
    private ConfigStore(Context context) {
        appContext = context;
        // The whole tree and config check runs during construction, so the first getInstance call
        // does file I/O on the caller's thread.
        checkVersion();
    }
    public static ConfigStore getInstance(Context context) {
        // Later calls ignore their context argument and return the existing instance.
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }
    /**
     * 
     * @Title: copyAssetConfig 
     * @Description: copies the config file chosen by mode (zdm.xml, dmapn.xml or scomo.xml)
     *               from assets to the given file in the shared_prefs folder.
     * @param file
     * @param mode
     */
    private void copyAssetConfig(File file, int mode) {
        // Only called when the target file is absent; the closing assertion checks that the copy
        // produced it.
        Assert.assertTrue(!file.exists());
        try {
            String srcPathname;
            // Builds <app data dir>/shared_prefs, the folder where Android keeps SharedPreferences
            // XML, so a copied zdm.xml is what getSharedPreferences("zdm") then reads.
            String destPathname=appContext.getFilesDir().getParent()
            		+ File.separator + "shared_prefs";
            File destPathFile;
            // Each mode picks one asset under config/ but the same destination folder;
            // loadServerConfig passes 2, which selects config/zdm.xml.
            switch (mode) {
            case 2:
                srcPathname = "config/zdm.xml";
                destPathFile = new File(destPathname);
                break;
            case 3:
                srcPathname = "config/dmapn.xml";
                destPathFile = new File(destPathname);
                break;
            case 4:
                srcPathname = "config/scomo.xml";
                destPathFile = new File(destPathname);
                break;
            default:
                throw new IllegalArgumentException("unknown mode =" + mode);
            }
            copyAssetFile(srcPathname, destPathFile, file);
        }
        catch (Exception e) {
            // Copy failures are only logged here; the assertion below is what then reports the
            // missing file.
            LogUtil.logError("copyAssertFile (mode = " + mode + ") is not OK: "
                    + e);
        }
        Assert.assertTrue(file.exists());
    }
    
    /**
     * 
     * @Title: copyAssetFile 
     * @Description: copy the source file to the dest folder and create a file with the filename in dest folder.
     * @param srcPathname
     * @param destPathFile
     * @param destFile
     * @throws IOException
     */
    private void copyAssetFile(String srcPathname, File destPathFile,
            File destFile) throws IOException {
        Assert.assertNotNull(destPathFile);
        // mkdir creates only the final folder level, since the app data directory above it already
        // exists.
        if (!destPathFile.exists()) {
            destPathFile.mkdir();
            LogUtil.logDebug(destPathFile.getAbsolutePath() + " mkdir OK");
        }
        // Creates an empty file first, which StreamUtil.copy then fills from the asset stream.
        destFile.createNewFile();
        LogUtil.logDebug(destFile.getAbsolutePath() + " createNewFile OK");

        StreamUtil.copy(
                appContext.getResources().getAssets().open(srcPathname),
                destFile);
        LogUtil.logDebug("copyConfigFile OK");
    }

    /**
     * Returns a needs-rebuild flag rather than a success flag: true when parsing throws
     * TreeException or when the file lacks a closing </zdmtree> line.
     */
    private boolean loadTree() {
        XmlTree tree = XmlTreeLoader.load(appContext.getFilesDir()
                .getAbsolutePath() + "/tree.xml");

        boolean needCopy = false;
        try {
            tree.parse();
            needCopy = isTreeFileIncomplete();
        }
        catch (TreeException e) {
            LogUtil.logError("==============tree load exception=============");
            needCopy = true;
        }
        return needCopy;
    }

    /**
     * Scans tree.xml line by line and marks it complete once any line contains the closing
     * </zdmtree> tag; a read error or a missing file leaves the result true, so the tree is
     * rebuilt.
     */
    private boolean isTreeFileIncomplete() {
        String filePath = appContext.getFilesDir().getAbsolutePath()
                + "/tree.xml";
        boolean needCopy = true;
        try {
            File file = new File(filePath);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String temp = "";
            while ((temp = reader.readLine()) != null) {
                if (temp.indexOf("</zdmtree>") != -1) {
                    LogUtil.logDebug("vDM, Verify tree.xml success");
                    needCopy = false;
                }
            }
            reader.close();
        }
        catch (Exception e) {
            LogUtil.logDebug("vDM, verifyTreeFile Exception");
        }

        return needCopy;
    }

    /**
     * Generates tree.xml from scratch with the type 0 copier, the same type createTreeMerger uses
     * when isTndsMode is false.
     */
    private void initTreeFile() {
        TreeCopier workarea = TreeCopierFactory.getInstance().createCopier(
                appContext, 0);
        workarea.copyTree();
    }

    private TreeCopier createTreeMerger() {

        TreeCopier merger = null;

        if (isTndsMode()) {
            LogUtil.logInfo("choose TNDS Treemerger");
            merger = TreeCopierFactory.getInstance().createCopier(appContext,
                    1);
        }
        else {
            LogUtil.logInfo("choose Normal Treemerger");
            merger = TreeCopierFactory.getInstance().createCopier(appContext,
                    0);
        }

        return merger;
    }

    private boolean isTndsMode() {
        return false;
    }

    /**
     * Runs only when zdm.xml had to be seeded from assets: a correlator saved under /cache/fota is
     * copied into the fresh preferences, along with status code 113 and report set to true.
     */
    private void restoreCorrelator() {
        File file = new File("/cache/fota/correlator");
        if (!file.exists()) {
            return;
        }
        FileInputStream inputStream = null;
        LogUtil.logDebug("restoreCorrelatorFromCache");
        try {
            inputStream = new FileInputStream(file);
            byte[] corrBytes = new byte[1024];
            int readBytes;
            // A single read of at most 1024 bytes; the string is cut to the count actually read.
            // An empty file makes read return -1, substring throws, and the catch logs it.
            readBytes = inputStream.read(corrBytes);
            setString("correlator", new String(corrBytes).substring(0,
                    readBytes));
            setString("fumo_update_status_code", "113");
            setBoolean("report", true);

        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        finally {
            // Close failures are ignored, since the values are already stored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception e2) {
            }
        }
    }
    /**
     * A missing tree.xml is generated first. If the file then exists, the version checker runs
     * and, when it passes, loadTree parses and scans the file. A failed version check, a parse
     * error or an incomplete file all leave verifyRes false and lead to a rebuild.
     */
    public void verifyTree() {
        LogUtil.logError("verifyTreeFile()");
        String treePath = appContext.getFilesDir().getAbsolutePath()+ "/tree.xml";
        File file = new File(treePath);
        if (!file.exists()) {
            initTreeFile();
        }
        boolean verifyRes = true;
        boolean detailCheck = false;
        TreeVersionChecker versionChecker = new TreeVersionChecker(appContext);
        // If initTreeFile did not produce the file, no check runs and verifyRes stays true, so no
        // rebuild follows.
        if (file.exists()) {
            verifyRes = versionChecker.verifyTreeVersion();
            detailCheck = true;
        }
        if (verifyRes) {
            if (detailCheck) {
                detailCheck = loadTree();
                if (detailCheck) {
                    verifyRes = false;
                }
            }
        }
        // After a rebuild by the merger, the FUMO phase goes back to 0 and the restart and
        // start-download flags are cleared.
        if (!verifyRes) {
            // tree.xml upgrade
            createTreeMerger().copyTree();
            setInt("fumo_phase", 0);
            
            setBoolean("need_to_restart_dlsession", false);
            setBoolean("start_download", false);
        }
    }

    @Override
    protected String getValue(String key) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key yields null.
        prefs = appContext.getSharedPreferences("zdm", 0);
        String value = prefs.getString(key,null);
        LogUtil.logDebug("loadKey key = " + key +"; value = " + value);
        return value;
    }
    @Override
    protected void setValue(String key, String value) {
        prefs = appContext.getSharedPreferences("zdm", 0);
        editor = prefs.edit();
        editor.putString(key,value);
        // commit writes synchronously and returns only after the preferences file is saved.
        editor.commit();
    }
    @Override
    protected boolean init() {
        return editor.commit();
    }
    @Override
    public int checkVersion() {
        LogUtil.logDebug("load()");
        try {
            verifyTree();
            loadServerConfig();
        }
        catch (Exception e) {
            LogUtil.logException(e);
        }
        super.initialize();
        return super.checkVersion();
    }
    /**
     * This method and putBoolean and putString go straight to the "zdm" preferences, bypassing
     * getValue and setValue; a missing boolean reads as false.
     */
    public boolean readBoolean(String key) {
        SharedPreferences result_door = appContext.getSharedPreferences("zdm",
                0);
        boolean result;
        result = result_door.getBoolean(key, false);
        LogUtil.logDebug("zcc_dmconfiguration getBoolean : key = " + key
                + "; result = " + result);
        return result;
    }
    public void putBoolean(String key, Boolean value) {
        SharedPreferences result_door = appContext.getSharedPreferences("zdm",
                0);
        SharedPreferences.Editor result = result_door.edit();
        result.putBoolean(key, value);
        result.commit();
        LogUtil.logDebug("zcc_putString : key = " + key + "; value = " + value);
    }
    public void putString(String key, String value) {
        SharedPreferences result_door = appContext.getSharedPreferences("zdm",
                0);
        SharedPreferences.Editor result = result_door.edit();
        result.putString(key, value);
        result.commit();
        LogUtil.logDebug("zcc_putString : key = " + key + "; value = " + value);
    }
    /**
     * Seeds zdm.xml only when it is absent, then always rereads server_addr from the bundled asset
     * rather than from the copied preferences.
     */
    public void loadServerConfig() {
        File file = new File(appContext.getFilesDir().getParent()
                + File.separator + "shared_prefs"
                + File.separator + "zdm.xml");
        if (!file.exists()) {
            copyAssetConfig(file, 2);
            Assert.assertTrue(file.exists());
            // restore the correlator saved in the cache partition
            restoreCorrelator();
        }

        StringResourceReader reader;
        try {
            reader = new StringResourceReader(appContext.getResources()
                    .getAssets().open("config/zdm.xml"));
            String server_addr = reader.getString("server_addr");
            reader.close();
            LogUtil.logDebug("server_addr=" + server_addr);
            // A true key_server_modified keeps whatever address is stored; a null address from the
            // asset is also skipped.
            if (!getBoolean2("key_server_modified", false)
                    && server_addr != null) {
                setString("server_addr", server_addr);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public String getTreePath() {
        // The same path that verifyTree checks and rebuilds.
        return appContext.getFilesDir().getAbsolutePath() + "/tree.xml";
    }
}
