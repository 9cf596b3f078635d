/*
 * Keeps the device-management client's settings and management tree on an Android device, as a
 * lazily created singleton over the base Configuration. Construction runs load(), which first
 * makes sure tree.xml exists in the app files directory and is readable and complete, merging it
 * again when it is not. It then makes sure the "zdm" shared-preferences file exists, seeding it
 * from an asset and from a correlator backed up under /cache/fota, and only then saves and hands
 * over to the base load. Every read and write of a key goes to the same private SharedPreferences
 * named "zdm", with each write committed on its own.
 */
package com.talletia.zdm.protocol.dm.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.talletia.zdm.engine.configuration.Configuration;
import com.talletia.zdm.engine.tree.storage.TreeStorage;
import com.talletia.zdm.engine.tree.storage.TreeStorageFactory;
import com.talletia.zdm.engine.tree.visit.TreeException;
import com.talletia.zdm.engine.util.Base64;
import com.talletia.zdm.protocol.dm.util.treeMerger.AndroidTreeVersion;
import com.talletia.zdm.protocol.dm.util.treeMerger.TreeMerger;
import com.talletia.zdm.protocol.dm.util.treeMerger.TreeMergerFactory;
import com.talletia.zdm.protocol.dm.util.xml.StorageXmlParser;
import com.talletia.zdm.util.Assert;
import com.talletia.zdm.util.FileCopyUtils;
import com.talletia.zdm.util.MyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class AndroidConfiguration extends Configuration {
	/**
	 * Single shared instance: getInstance creates it on first use, setInstance can replace it and
	 * dispose clears it so the next getInstance builds a fresh one and runs load() again.
	 */
	private static AndroidConfiguration instance = null;
    /**
     * Both fields are reassigned by every loadKey/saveKey call, so commit() acts on the editor
     * left by the most recent saveKey.
     */
    protected SharedPreferences settings;
    protected SharedPreferences.Editor editor;
    private Context context;
	private static final String CONFIG_ZDM_XML = "config/zdm.xml";
	private static final String CONFIG_DMAPN_XML = "config/dmapn.xml";
	/**
	 * Mode codes accepted by copyAssertFile, each selecting which asset is copied into
	 * shared_prefs.
	 */
	private static final int zdm = 2;
	private static final int dmapn = 3;
	/**
	 * Name of the SharedPreferences file; Android stores it as shared_prefs/zdm.xml, which is the
	 * file verifyConfigFile checks for, and the put/get methods below use the same name as a
	 * literal.
	 */
	public static final String KEY_ZTE_DM_PREFERENCES = "zdm";
    public static final String KEY_LAST_DOWNLOAD_SIZE = "download_size";
    public static final String KEY_LAST_DOWNLOAD_TOTAL_SIZE = "total_size";
    public static final String KEY_PRESENT_SWV = "present_version";
    private static final String CACHE_ZDM_XML = "/cache/zdm.xml";
    public static final String DD_DESCRIPTION = "dd_description";
    public static final String KEY_CURRENT_DELAY_DOWNLOAD_TIME = "current_delay_download_time";
    public static final String KEY_CURRENT_DELAY_INSTALL_TIME = "current_delay_install_time";
    public static final String KEY_DELAY_INSTALL_TIME = "delay_install_time";
	public static final String KEY_SHOW_NOTIFY_TIME = "show_notify_time";
    public static final String KEY_NEED_INNER_VERSION = "dev_in_version";
	public static final String KEY_START_DOWNLOAD = "start_download";
    public static final String KEY_START_INSTALL = "start_install";
	public static final String KEY_PRESENT_SWV_OUTVERSION = "present_swv_outversion";
	public static final String NOREMINDUNDERNET = "no_remind_under_network";
	public static final String NEED_SPACE = "need_space";
	public static boolean SYSTEMFILE_CHECK_RESULT=true;
	public static final String USER_CHOOSE_BACKUP = "user_choose_backup";
	public static final String VALUE_USER_CHOOSE_CONNECTION_WIFI = "wifi";
	public static final String VALUE_USER_CHOOSE_CONNECTION_MOBILE = "mobile";
    /**
     * load the pair <key,value> of SharedPreferences
     */
    @Override
    protected String loadKey(String key) {
    	// The preferences object is fetched again on each call and kept in the field; a missing
    	// key yields null.
    	settings = context.getSharedPreferences(KEY_ZTE_DM_PREFERENCES,Context.MODE_PRIVATE);
    	String value = settings.getString(key, null);
    	MyLog.d("loadKey key = " + key + "; value = " + value);
    	return value;
    }
    /**
     * save the pair <key,value> into SharedPreferences
     */
    @Override
    protected void saveKey(String key, String data) {
        settings = context.getSharedPreferences(KEY_ZTE_DM_PREFERENCES, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(key, data);
        // commit() writes synchronously, so the value is on disk before the method returns.
        editor.commit();
	}

    @Override
    public void saveByteArrayKey(String key, byte [] data){
        // Bytes are stored as their Base64 text so they fit in a string preference;
        // loadByteArrayKey reverses this.
        saveKey(key,new String(Base64.encode(data)));
    }

    @Override
    public byte[] loadByteArrayKey(String key,byte[] defValue) {
        String data=loadKey(key);
        if(data!=null){
            // Only a stored string is decoded; a key never saved returns defValue unchanged.
            return Base64.decode(data);
        }
        else{
            return defValue;
        }
    }

    @Override
    protected boolean commit(){
        return editor.commit();
    }
    
    /**
     * The context given on the first call is the one kept; later calls ignore their argument and
     * return the existing instance.
     */
    public static AndroidConfiguration getInstance(Context context) {
        if(instance == null) {
            instance = new AndroidConfiguration(context);
        }
        return instance;
    }
    
    private AndroidConfiguration(Context context) {
        this.context = context;
        load();
    }
    public static void setInstance(AndroidConfiguration classInstance) {
        instance = classInstance;
    }
    
    public static void dispose() {
        instance = null;
    }
    
    @Override
    public int load() {
        
    	// Both checks run inside one try, so an exception from verifyTreeFile skips
    	// verifyConfigFile, yet save() and the base load still run.
    	MyLog.d("load()");
        try {
            verifyTreeFile();
            verifyConfigFile();
        } catch (Exception e) {
            MyLog.e(e);
        }
        
        save();
        return super.load();
    }
    
    /**
     * Makes sure tree.xml exists and is valid, merging it from assets when needed.
     */
    public void verifyTreeFile(){
    	
    	MyLog.e("verifyTreeFile()");
    	
    	//get the absolute path
        String absolutePath = context.getFilesDir().getAbsolutePath() + "/tree.xml";

        //conversion to file type
        File file = new File(absolutePath);
        boolean fileExist = file.exists();

        // On first start there is no tree.xml, so the type-0 merger builds it from assets before
        // the version and integrity checks below.
        if ( !fileExist ) {
        	copyAssertTreeFile();
        }   
        
        AndroidTreeVersion atv = new AndroidTreeVersion(context);
        // A merge happens when the stored tree version does not verify or the tree fails to load
        // or lacks its closing tag; if the initial copy produced no file, nothing is merged.
        if ( file.exists() && (!atv.verifyTreeVersion() || isTreeError()) ) {
            chooseTreeMerger().mergeTree();
            
            // After the tree is rebuilt, the update phase is set back to 0 and the
            // restart-download and start-download flags are cleared so no update resumes against
            // the replaced tree.
            saveIntKey("fumo_phase", 0);
            saveBooleanKey(KEY_NEED_TO_RESTART_DLSESSION, false);
            saveBooleanKey(KEY_START_DOWNLOAD, false);
        }		
    }
    
    
    /**
     * Reports a broken tree when the tree storage cannot parse the file (TreeException) or, after
     * a successful load, when the text scan in verifyTreeError fails to find the end tag.
     */
    private boolean isTreeError() {
		String treePath = context.getFilesDir().getAbsolutePath() + "/tree.xml";
		boolean isError = true;
		TreeStorage treeStorage = TreeStorageFactory.createTreeStorage(treePath);
		
		
		try {
			treeStorage.load();
			isError = verifyTreeError();
			
		} catch (TreeException e) {
			MyLog.e("==============tree load exception=============");
			isError = true;
		}
		
		return isError;
	}
    
    /**
     * Returns true unless tree.xml contains the closing zdmtree tag.
     */
    private boolean verifyTreeError() {
		
		String absolutePath = context.getFilesDir().getAbsolutePath() + "/tree.xml";
		File file = null;
		BufferedReader reader = null;
		// Starts as true and flips to false only when some line contains the closing tag; because
		// any read error is caught and leaves it true, an unreadable file also counts as broken
		// and triggers a merge.
		boolean treeFileIsCorrect = true;
		try {
			file = new File(absolutePath);
	        
            reader = new BufferedReader(new FileReader(file));
			String line = null;
			while((line = reader.readLine()) != null) {
				
				int pos_of_buf = line.indexOf("</zdmtree>");
				if (pos_of_buf != -1) {
					MyLog.d("vDM, Verify tree.xml success");
					treeFileIsCorrect = false;
				}
			}
			
	        // The close here is skipped when a read throws, since the catch does not close the
	        // reader.
	        reader.close();
			reader = null;
			file = null;
			
		} catch (Exception e) {
			MyLog.d("vDM, verifyTreeFile Exception");
		} 
		
		return treeFileIsCorrect;
	}
    
    // the first time to copy tree.xml file from assets
    private void copyAssertTreeFile() {
        // Merger type 0 is the same one chooseTreeMerger returns, as hasRoot always yields false.
        TreeMergerFactory.getInstance().getTreeMerger(context, 0).mergeTree();
    }
    
    private boolean hasRoot() {
    	// Fixed at false, so the type-1 branch of chooseTreeMerger is never taken.
    	return false;
    }
    
    private TreeMerger chooseTreeMerger() {
        TreeMerger m = null;
        if (hasRoot()) {
        	MyLog.i("choose TNDS Treemerger");
            m = TreeMergerFactory.getInstance().getTreeMerger(context, 1);
        } else {
        	MyLog.i("choose Normal Treemerger");
            m = TreeMergerFactory.getInstance().getTreeMerger(context, 0);
        }
        
        return m;
    }
    
    /**
     * verifyConfigFile
     */
    public void verifyConfigFile(){
    	// Path where Android keeps the "zdm" preferences file for this package.
    	File zdmFile = new File("/data/data" + File.separator + context.getPackageName() + File.separator + "shared_prefs"
    			+ File.separator + "zdm.xml");
    	
    	boolean copyFile = true;
    	if(zdmFile.exists()){
        	copyFile = false;
        }
    	
    	// Only when the preferences file is missing is it seeded from the asset, and only in that
    	// case is the correlator restored from cache, so an existing configuration is never
    	// overwritten here.
    	if(copyFile){
    		copyAssertFile(zdmFile, zdm);
    		Assert.isTrue(zdmFile.exists());
    		restoreCorrelatorFromCache();
    	}
    	
    	try {
    		// The asset is parsed on every load, not just on first copy, so a server address
    		// shipped in assets can replace the stored one.
    		StorageXmlParser xmlParser = new StorageXmlParser(context.getResources().getAssets().open(CONFIG_ZDM_XML));
    		String serverAddr = xmlParser.getString("server_addr");
    		xmlParser.close();
    		xmlParser = null;
    		
    		MyLog.d("server_addr=" + serverAddr);
    		
    		// A server address the user or server has changed (KEY_SERVER_MODIFIED true) is kept,
    		// and a missing asset value leaves the stored one unchanged.
    		if (loadBooleanKey(KEY_SERVER_MODIFIED, false) || serverAddr == null) {
    			;
    		} else {
    			
    			saveStringKey("server_addr", serverAddr);
    			
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
        
    }
    
    private void copyAssertFile(File file, int mode) throws IllegalArgumentException{
    	
    	// The caller must only ask for a copy when the target is absent; verifyConfigFile checks
    	// this before calling.
    	Assert.isTrue(!file.exists());   	

    	try {
    		String assetFileName;
    		File dir;
    		
    		// Modes 2, 3 and 4 (zdm, dmapn, applist) all copy into the same shared_prefs directory
    		// and differ only in the asset name.
    		switch (mode) {

    		case zdm:
    			assetFileName = CONFIG_ZDM_XML;
    			dir = new File("/data/data" + File.separator + context.getPackageName() + File.separator + "shared_prefs");
    			break;
    		case dmapn:
    			assetFileName = CONFIG_DMAPN_XML;
    			dir = new File("/data/data" + File.separator + context.getPackageName() + File.separator + "shared_prefs");
    			break;
    		case applist:
    			assetFileName = APP_LIST_XML;
    			dir = new File("/data/data" + File.separator + context.getPackageName() + File.separator + "shared_prefs");
    			break;

    		default:
    			String ex = "unknown mode =" + mode;
    			// This exception is thrown inside the try, so the catch below logs it instead of
    			// letting it reach the caller.
    			throw new IllegalArgumentException(ex);
    		}
    		
    		doCopyTargetFile(assetFileName, dir, file);
    		
    		
    	} catch (Exception e) {
    		MyLog.e("copyAssertFile (mode = " + mode + ") is not OK: " + e);
    	}
    	
    	Assert.isTrue(file.exists());
    }
    
    private void doCopyTargetFile(String assetFileName, File dir, File dst) throws IOException {
    	
    	Assert.isNotNull(dir);    	
		// mkdir creates only the last directory level, relying on the package data directory
		// already existing.
		if (!dir.exists()) {
			dir.mkdir();
			
			MyLog.d(dir.getAbsolutePath() + " mkdir OK");
		}

    	// The empty file is created first and then filled from the asset stream.
    	dst.createNewFile();
    	MyLog.d(dst.getAbsolutePath() + " createNewFile OK");

		FileCopyUtils.copy(context.getResources().getAssets().open(assetFileName), dst);

		MyLog.d("copyConfigFile OK");
    }
	 @Override
	public void putString(String key, String value) {
	        // Each put opens the "zdm" preferences, writes one key and commits at once, so
	        // separate puts are not batched.
	        SharedPreferences preferences = context.getSharedPreferences("zdm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putString(key, value);
	        editor.commit();
	        MyLog.d("zcc_putString : key = " + key + "; value = " + value);
		}
	 @Override
	public void putInt(String key, int value) {
	    	 SharedPreferences preferences = context.getSharedPreferences("zdm", Context.MODE_PRIVATE);
		        SharedPreferences.Editor editor = preferences.edit();
		        editor.putInt(key, value);
		        editor.commit();
		        MyLog.d("zcc_putInt : key = " + key + "; value = " + value);

	}
	 @Override
	public void putBoolean(String key, Boolean value) {
   	 SharedPreferences preferences = context.getSharedPreferences("zdm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.putBoolean(key, value);
	        editor.commit();
	        MyLog.d("zcc_putString : key = " + key + "; value = " + value);		
	}
	 @Override
	public String getString(String key) {
	    	 // A missing key returns null.
	    	 String result = context.getSharedPreferences("zdm", Context.MODE_PRIVATE).getString(key,null);
	    	 MyLog.d("zcc_dmconfiguration getString : key = " + key + "; result = " + result);
		        return result;

	}
	 @Override
	public int getInt(String key) {
	    	 // A missing key returns -1, so a stored -1 cannot be told apart from an absent key.
	    	 int result = context.getSharedPreferences("zdm", Context.MODE_PRIVATE).getInt(key,-1);
	    	 MyLog.d("zcc_dmconfiguration getInt : key = " + key + "; result = " + result);
		        return result;

	}
	 @Override
	public boolean getBoolean(String key) {
    	 // A missing key returns false; the overload below lets the caller choose the fallback.
    	 boolean result = context.getSharedPreferences("zdm", Context.MODE_PRIVATE).getBoolean(key,false);
    	 MyLog.d("zcc_dmconfiguration getBoolean : key = " + key + "; result = " + result);
	        return result;		
	}
	 
	 public boolean getBoolean(String key,boolean defaultValue ) {
	    	 boolean result= context.getSharedPreferences("zdm", Context.MODE_PRIVATE).getBoolean(key,defaultValue);
	    	 MyLog.d("zcc_dmconfiguration getBoolean : key = " + key + "; result = " + result);
		        return result;		
		}

	@Override
	public void remove(String key) {
    	 MyLog.d("zcc_dmconfiguration remove "+key);

	        // Removal is committed at once, so a later get returns that getter's default.
	        SharedPreferences preferences = context.getSharedPreferences("zdm", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = preferences.edit();
	        editor.remove(key);
	        editor.commit();		
	}
	
	public static final String KEY_UPDATE_TYPE = "key_update_type";
    /* 在线升级 */
    public static final int UPDATE_TYPE_ONLINE = 0;
    /* 离线升级 */
    public static final int UPDATE_TYPE_OFFLINE = 1;
    public static final int UPDATE_TYPE_UNKOWN = -1;
    
    public static final String KEY_UPDATEHISTORY_DOWNLOAD_SIZE = "update_history_size";
    
    public static final String USA_DELAY_UPDATE_COUNT = "usa_delay_update_count";
    
   
	 
	 
	 private static final String APP_LIST_XML = "config/scomo.xml";
	    private static final String CACHE_FOTA_ZDM_XML1 = "/cache/fota/zdm.xml";

	public static final String SERVER_HK = "https://hk.dm-server.example/dmserver/dm";
	public static final String SERVER_CN = "https://cn.dm-server.example/dmserver/dm";
	public static final String SERVER_EU = "https://eu.dm-server.example/dmserver/dm";
	public static final String SERVER_IN = "https://in.dm-server.example/dmserver/dm";
	public static final String SERVER_RU = "https://ru.dm-server.example/dmserver/dm";
	public static final String SERVER_USA = "https://usa.dm-server.example/dmserver/dm";
	public boolean SD_BACKUP_OPERATE = false;
	
	public static final String KEY_BACKUP_RESULT = "backup_data_result";
	public static final String KEY_BACKUP_PATH = "key_backup_path";
	private static final int applist = 4;

    public void backupCorrelatorToCache(){
    	// An absent correlator is written as an empty string, leaving an empty backup file.
    	String cor=loadStringKey("correlator", "");
    	File file = new File("/cache/fota/correlator");
    	if(!file.exists()){
    		// Failure to create the file is ignored; the exists() check below then skips the
    		// write.
    		try{file.createNewFile();}catch(Exception e){}
    	}
		if(file.exists()){
			MyLog.d("backupCorrelatorToCache");
        	FileOutputStream out=null;
        	try{
        		out=new FileOutputStream(file);
        		// The text is encoded with the platform default charset, matching the decoding in
        		// restoreCorrelatorFromCache.
        		byte[]buffer=cor.getBytes();
        		out.write(buffer,0,buffer.length);
        	}catch(Exception e){

        	}finally{
        		try{
        			if(out!=null)
        				out.close();
        		}catch(Exception e){}
        		out=null;
        		
        	}
       }
    }
    /**
     *  Restores the correlator saved in the cache and flags the update result for reporting.
     */
    private void restoreCorrelatorFromCache() {
    	
        File file = new File("/cache/fota/correlator");
    	
    		if(file.exists()){
    			MyLog.d("restoreCorrelatorFromCache");
    			FileInputStream in=null;
        		try{
        			in=new FileInputStream(file);
        			byte[]buffer=new byte[1024];
        			int len=in.read(buffer);
        			
        			// A single read of at most 1024 bytes is taken, so only the first 1024 bytes
        			// of a longer backup are restored; an empty file makes read return -1,
        			// substring throws, and the catch leaves all three keys unsaved.
        			saveStringKey("correlator",new String(buffer).substring(0,len));
        			// Along with the correlator, the status code and report flag are saved so a
        			// result is sent for the earlier update.
        			saveStringKey("fumo_update_status_code","113");
					saveBooleanKey("report", true);
        		}catch(Exception e){
        			e.printStackTrace();
        		}finally{
        			try{
        			if(in!=null)
        				in.close();
        			}catch(Exception e){}
        			in=null;
        			
        		}
    			
    		}
    }
    
   
    public void clearCorrelatorFromCache(){
       	
        File file = new File("/cache/fota/correlator");
    	
    	
    		if(file.exists()){
    			// Deleting the backup stops restoreCorrelatorFromCache from restoring it the next
    			// time the preferences file has to be seeded.
    			file.delete();
    		}    	      
    }
    
    
    public static final String KEY_SERVER_MODIFIED = "key_server_modified";   
    
    @Override
    public String getTreePath(){
    	// Same location that verifyTreeFile, isTreeError and verifyTreeError check and rebuild.
    	return context.getFilesDir().getAbsolutePath() + "/tree.xml";
    }
    
    public static final String KEY_NEED_TO_RESTART_DLSESSION = "need_to_restart_dlsession";
    
    public static final String KEY_UPDATE_RELEASENOTES = "update_releasenotes";
    
    public static final String PKGStoreTime = "pkg_StoreTime";

    public static final String KEY_FOTA_USER_CHOOSE_CONNECTION_TYPE = "useChooseConnectionType";
    public static final String KEY_FOTA_CONNECTION_ISWIFIONLY = "isWifiOnly";
    
    public static final String KEY_NEXT_WIFI_UPDATE_TIME= "next_wifi_update_time";
    public static final String BACKUP_COMPLETE = "backup_complete";

    public static final String KEY_MandatoryUpdate_Time = "key_mandatoryupdate_time";
    public static final String KEY_MandatoryUpdate_SpecificTime = "key_mandatoryupdate_specifictime";
    public static final String BACKUP_APP_NAME = "com.talletia.backup.mmi";
    public static final int BACKUP_APP_VERSION = 203;
    public static final String SDCardPath = "SDCardPath";

	

    public static final String KEY_AB_MODE = "ab_mode";
    public static final String KEY_AB_OFFSET = "ab_offset";
	public static final String KEY_AB_DESCRIPTION = "ab_description";
    public static final String   KEY_WAP_PUSH_MESSAGE = "wap_push_message";
    public static final String KEY_AUTOUPDATENEEDRETRY="isAutoUpdateNeedRetry";
    public static final String   KEY_AUTOUPDATE= "isAutoUpdate";
    public static final String   KEY_AUTOUPDATE_NOTIFY= "isAutoUpdateNotify";
}
