/*
 * Runs a firmware update for a pair of earbuds, one earbud at a time, through the
 * LeUpdateFileManager connector that a single shared instance owns. Each install unzips the
 * package into the record path and picks the left and right image files by name. It then decides
 * through HeadsetStatus which ears to update and in what order, and connects to the first ear. A
 * HeadsetsCallback set on the manager turns per-ear progress into overall progress and, in the
 * two-ear case, starts the second ear when the first completes. The address and side of the ear
 * being updated are persisted through StorageUtil and cleared on each completion.
 */
package com.talletia.zdm.module.livebuds;

import android.content.Context;
import android.text.TextUtils;

import com.talletia.livebudsapp.module.FotaInvocation;
import com.talletia.zdm.application.service.BesOTA;
import com.talletia.zdm.module.AppInvocation;
import com.talletia.zdm.module.UpdateInstall;
import com.talletia.zdm.module.livebuds.iir_eq.LeUpdateFileManager;
import com.talletia.zdm.module.livebuds.iir_eq.util.SPHelper;
import com.talletia.zdm.protocol.AndroidProtocolController;
import com.talletia.zdm.util.DMConstant;
import com.talletia.zdm.util.DeviceInfoUtil;
import com.talletia.zdm.util.MyLog;
import com.talletia.zdm.util.StorageUtil;
import com.talletia.zdm.util.ZipUtil;

import java.io.File;

public class LiveBudsUpdateInstall extends UpdateInstall {

	/**
	 * Events the connector reports for one ear's transfer; each doInstall supplies its own
	 * implementation that maps them onto the InstallCallback list and the shared status fields.
	 */
	public interface HeadsetsCallback{
		void onProgress(final int percent);
		void onError(final int errorCode);
		void updateComplete();
		void onStatus(final int status);
	}
	
	/**
	 * Lazily created singleton, so the Context passed to the first getInstance call is the one
	 * kept; later contexts are ignored.
	 */
	private static LiveBudsUpdateInstall me;
	
	private final Context context;
	private AndroidProtocolController controller;
	private LeUpdateFileManager bleUpdateFileManager;

	/**
	 * Bytes reported as the whole transfer: the right size, the left size or their sum, depending
	 * on the update mode when getUpdateFile last ran.
	 */
	private int totalFileSize = 0;
	private String leftUpdateFile = "";
	private String rightUpdateFile = "";
	private String currentUpdateFileName = "";

	private int rightSize = 0;
	private int leftSize = 0;
	/**
	 * Phase flags for a two-ear update: the first is true while the first ear transfers, the
	 * second while the other ear does, and both false means nothing remains after the current ear.
	 */
	private boolean updatingFirst = false;
	private boolean updatingSecond = false;
	/**
	 * In a two-ear update each ear gets half of the overall progress.
	 */
	private static final float PROGRESS_DELTA = 0.5f;
	
	private LiveBudsUpdateInstall(Context context) {
		super(context);
		this.context = context;
		this.controller = AndroidProtocolController.getInstance(context);
		bleUpdateFileManager = new LeUpdateFileManager(context);
		MyLog.d("LiveBudsUpdateInstall");
	}
	
	public static synchronized LiveBudsUpdateInstall getInstance(Context context) {
		if (null == me) {
			me = new LiveBudsUpdateInstall(context);
		} 
		
		return me;
	}
	   
	/**
	 * Chooses the update mode (0 both, 1 right only, 2 left only) and which ear goes first (1
	 * left, 0 right) from the ear versions. The target is the package's newVersion with its first
	 * character dropped, e.g. "v1025" gives 1025. When newVersion is empty or shorter than five
	 * characters, 9999 is used instead. A non-numeric remainder makes Integer.parseInt throw.
	 */
	private void prepareUpdateStatus(final HeadsetsInfo headsetsInfo){
		LiveBudsDeviceInfoManager.getInstance().init();
		int rightVersionCode = headsetsInfo.getRightEar().getVersionCode();
		int leftVersionCode = headsetsInfo.getLeftEar().getVersionCode();

		int newVersionCode = 9999;
		if (!TextUtils.isEmpty(controller.getPackageInfo().newVersion) && controller.getPackageInfo().newVersion.length() >= 5) {
			newVersionCode = Integer.parseInt(controller.getPackageInfo().newVersion.substring(1));
		}
		MyLog.d("rightVersion: " + rightVersionCode + ", leftVersion: " + leftVersionCode
				+ ", newVersion: " + newVersionCode);

		// A TWS status of 0 updates one ear only: the left if the right reports version 0,
		// otherwise the right.
		if (headsetsInfo.getTwsStatus() == 0) {
			if (rightVersionCode == 0) {
				HeadsetStatus.setUpdateFirst(1); // update left headset
				HeadsetStatus.setUpdateMode(2);
			} else {
				HeadsetStatus.setUpdateFirst(0); // update right headset
				HeadsetStatus.setUpdateMode(1);
			}
		} else {
			// With equal versions both ears are updated, left first; otherwise an ear already at
			// the target version is skipped, and if neither matches both are updated, left first.
			if (rightVersionCode == leftVersionCode) {
				HeadsetStatus.setUpdateFirst(1); // update left headset
				HeadsetStatus.setUpdateMode(0); // update both headsets
			} else {
				if (rightVersionCode == newVersionCode) {
					HeadsetStatus.setUpdateFirst(1); // update left headset
					HeadsetStatus.setUpdateMode(2);
				} else if(leftVersionCode == newVersionCode){
					HeadsetStatus.setUpdateFirst(0); // update right headset
					HeadsetStatus.setUpdateMode(1);
				} else {
					HeadsetStatus.setUpdateFirst(1); // update left headset
					HeadsetStatus.setUpdateMode(0); // update both headsets
				}
			}
		}
		
		MyLog.d("UpdateMode: " + HeadsetStatus.getUpdateMode() + ", UpdateFirst: " + HeadsetStatus.getUpdateFirst());
	}
	
	/**
	 * Installs onto the ear recorded by saveCurrentBesOtaInfo, reading the stored side and address
	 * instead of live headset info; resFilePosition is only logged. No OTA-mode command is sent
	 * and no watch connection check is made before connecting.
	 */
	@Override
	public void doInstall(String filePath, byte resFilePosition) {
		MyLog.d("doInstall=" + filePath + ", resFlag: " + resFilePosition);
		presentStatus = DMConstant.STATUS_INSTALLING;
		percent = 0;
		notifyProgress(percent);
		// A stored side of 0 means left only and 1 means right only; the default -1 or any other
		// value keeps the mode and first ear already in HeadsetStatus.
		int apply = StorageUtil.load(context, DMConstant.BES_OTA_APPLY_SELECTED, -1);
		MyLog.d("apply: " + apply);
		if(apply == 0){
			HeadsetStatus.setUpdateFirst(1); // update left headset
			HeadsetStatus.setUpdateMode(2);
		}else if(apply == 1){
			HeadsetStatus.setUpdateFirst(0); // update right headset
			HeadsetStatus.setUpdateMode(1);
		}
		MyLog.d("UpdateMode: " + HeadsetStatus.getUpdateMode() + ", UpdateFirst: " + HeadsetStatus.getUpdateFirst());

		// Must run after the mode is set, since getUpdateFile sizes totalFileSize from the current
		// mode.
		prepareUpdateFile(filePath);
		String otaAddr = StorageUtil.load(context, DMConstant.BES_OTA_ADDRESS, "");
		MyLog.d("otaAddr: " + otaAddr);
		if(HeadsetStatus.getUpdateFirst() == 0){
			initHeadset(1, otaAddr, "Right");
			saveCurrentBesOtaInfo(otaAddr, 1);
			currentUpdateFileName = rightUpdateFile;
		}else{
			initHeadset(0, otaAddr, "Left");
			saveCurrentBesOtaInfo(otaAddr, 0);
			currentUpdateFileName = leftUpdateFile;
		}
		bleUpdateFileManager.setCallback(new HeadsetsCallback() {
			@Override
			public void onProgress(int percentTemp) {
				percent = percentTemp;
				MyLog.d("percent: " + percent);
				notifyProgress(percent);
			}
			
			@Override
			public void onError(int error) {
				MyLog.d("error: " + error);
				for(InstallCallback installCallback : callbacks){
					installCallback.onError(error);
					if(error == DMConstant.ERROR_BLUETOOTH_DISCONNECT){
						presentStatus = DMConstant.STATUS_BLUETOOTH_DISCONNECT;
					}else{
						presentStatus = DMConstant.STATUS_FAILED;
					}
				}
				BesOTA.setBesOta(false);
				BesOTA.setOtaAddress("");
				removeUpdateInstall();
				livebudsOtaStatus = -1;
			}
			
			@Override
			public void updateComplete() {
				resetBesOtaInfo();
				presentStatus = DMConstant.STATUS_INSTALL_FINISHED;
				for(InstallCallback installCallback : callbacks){
					MyLog.d(installCallback + " installComplete");
					installCallback.installComplete();
				}
				removeUpdateInstall();
				BesOTA.setBesOta(false);
				BesOTA.setOtaAddress("");
				FotaInvocation.readVersionAndOtaAddress();
				StorageUtil.deleteDirectory(getRecordPath());
				livebudsOtaStatus = -1;
			}
			
			@Override
			public void onStatus(int status) {
				livebudsOtaStatus = status;
			}
		});
		
		bleUpdateFileManager.connectDevice();
	}

	/**
	 * Installs from live headset info: it decides mode and order, unzips, and then, if the watch
	 * link is up, sends the first ear into OTA mode, records it and connects. A two-ear update
	 * continues from the callback's updateComplete.
	 */
	@Override
	public void doInstall(String filePath) {
		MyLog.d("doInstall=" + filePath);
		presentStatus = DMConstant.STATUS_INSTALLING;
		percent = 0;
		notifyProgress(percent);
		
		final HeadsetsInfo headsetsInfo = LiveBudsDeviceInfoManager.getInstance().getHeadsetsInfo();
		// prepareUpdateStatus must precede prepareUpdateFile because the total size depends on the
		// mode.
		prepareUpdateStatus(headsetsInfo);
		prepareUpdateFile(filePath);
		
		// In single-ear mode both phase flags are cleared so that updateComplete reports
		// completion on its first call.
		if(HeadsetStatus.getUpdateMode() == 0){
			updatingFirst = true;
		}else{
			updatingFirst = false;
			updatingSecond = false;
		}
	
		boolean isConnectedWatch = AppInvocation.isConnectedWatch();
		// Without a watch connection the install reports a disconnect and stops before any ear is
		// put into OTA mode.
		if(!isConnectedWatch){
			MyLog.d("isConnectedWatch: " + isConnectedWatch);
			for(InstallCallback installCallback : callbacks){
				installCallback.onError(DMConstant.ERROR_BLUETOOTH_DISCONNECT);
				presentStatus = DMConstant.STATUS_BLUETOOTH_DISCONNECT;
			}
			return;
		}
		
		if(HeadsetStatus.getUpdateFirst() == 0){
			initHeadset(1, headsetsInfo.getRightEarOtaAddress(), "Right");
			FotaInvocation.sendRightToOtaMode();
			saveCurrentBesOtaInfo(headsetsInfo.getRightEarOtaAddress(), 1);
			currentUpdateFileName = rightUpdateFile;
		}else{
			initHeadset(0, headsetsInfo.getLeftEarOtaAddress(), "Left");
			FotaInvocation.sendLeftToOtaMode();
			saveCurrentBesOtaInfo(headsetsInfo.getLeftEarOtaAddress(), 0);
			currentUpdateFileName = leftUpdateFile;
		}

		bleUpdateFileManager.setCallback(new HeadsetsCallback() {
			
			@Override
			public void onProgress(int percentTemp) {

				// Example: in two-ear mode the second ear at 40% gives 50 + 20 = 70, while the
				// first ear at 40% gives 20. If neither flag is set in two-ear mode, percent stays
				// unchanged.
				if(HeadsetStatus.getUpdateMode() != 0){//single update
					percent = percentTemp;
				}else{//double update
					if(updatingFirst){
						percent = (int)(percentTemp * PROGRESS_DELTA);
					}else if(updatingSecond){
						percent = 50 + (int)(percentTemp * PROGRESS_DELTA);
					}
				}
				MyLog.d("percentTemp: " + percentTemp + ", percent: " + percent);
				notifyProgress(percent);
			}
			
			@Override
			public void onError(int error) {
				MyLog.d("error: " + error);
				for(InstallCallback installCallback : callbacks){
					installCallback.onError(error);
					if(error == DMConstant.ERROR_BLUETOOTH_DISCONNECT){
						presentStatus = DMConstant.STATUS_BLUETOOTH_DISCONNECT;
					}else{
						presentStatus = DMConstant.STATUS_FAILED;
					}
				}
				removeUpdateInstall();
				livebudsOtaStatus = -1;
			}
			
			@Override
			public void updateComplete() {
				MyLog.d("updatingFirst: " + updatingFirst + ", updatingSecond: " + updatingSecond);
				// Clears the persisted ear info after every ear, before the next ear saves its
				// own.
				resetBesOtaInfo();
				// When the first ear finishes, the second starts: the other ear gets its address,
				// OTA-mode command and persisted info, then a new connection. The finish block
				// below is skipped because updatingSecond is now true.
				if(updatingFirst){
					updatingFirst = false;
					updatingSecond = true;
					// The watch link is checked again before the second ear is put into OTA mode.
					boolean isConnectedWatch = AppInvocation.isConnectedWatch();
					if(!isConnectedWatch){
						MyLog.d("update the second headset isConnectedWatch: " + isConnectedWatch);
						for(InstallCallback installCallback : callbacks){
							installCallback.onError(DMConstant.ERROR_BLUETOOTH_DISCONNECT);
							presentStatus = DMConstant.STATUS_BLUETOOTH_DISCONNECT;
						}
						removeUpdateInstall();
						livebudsOtaStatus = -1;
						return;
					}
					
					if(HeadsetStatus.getUpdateFirst() == 0){
						initHeadset(0, headsetsInfo.getLeftEarOtaAddress(), "Left");
						FotaInvocation.sendLeftToOtaMode();
						saveCurrentBesOtaInfo(headsetsInfo.getLeftEarOtaAddress(), 0);
						currentUpdateFileName = leftUpdateFile;
					}else{
						initHeadset(1, headsetsInfo.getRightEarOtaAddress(), "Right");
						FotaInvocation.sendRightToOtaMode();
						saveCurrentBesOtaInfo(headsetsInfo.getRightEarOtaAddress(), 1);
						currentUpdateFileName = rightUpdateFile;
					}
					bleUpdateFileManager.connectDevice();
				}else if(updatingSecond){
					updatingSecond = false;
				}
				MyLog.d("updatingFirst: " + updatingFirst + ", updatingSecond: " + updatingSecond);
				// Reached with both flags false after a single-ear update or after the second ear
				// of a two-ear update; reports completion, rereads versions and deletes the
				// extracted files.
				if(!updatingFirst && !updatingSecond){
					presentStatus = DMConstant.STATUS_INSTALL_FINISHED;
					for(InstallCallback installCallback : callbacks){
						MyLog.d(installCallback + " installComplete");
						installCallback.installComplete();
					}
					removeUpdateInstall();
					FotaInvocation.readVersionAndOtaAddress();
					StorageUtil.deleteDirectory(getRecordPath());
					livebudsOtaStatus = -1;
				}
			}
			
			@Override
			public void onStatus(int status) {
				livebudsOtaStatus = status;
			}
		});
		
		bleUpdateFileManager.connectDevice();
	}

	/**
	 * Persists the ear being updated (address, and side 0 left or 1 right) with the phone's
	 * version, model and device id, and sets the BES_OTA flag; the two-argument doInstall reads
	 * back these keys.
	 */
	private void saveCurrentBesOtaInfo(String otaAddr, int apply){
		StorageUtil.save(context, DMConstant.BES_OTA_ADDRESS, otaAddr);
		StorageUtil.save(context, DMConstant.BES_OTA_APPLY_SELECTED, apply);
		
		StorageUtil.save(context, DMConstant.BES_OTA_VERSION, DeviceInfoUtil.getVersion());
		StorageUtil.save(context, DMConstant.BES_OTA_MODEL, DeviceInfoUtil.getModel());
		StorageUtil.save(context, DMConstant.BES_OTA_DEVICE_ID, DeviceInfoUtil.getDeviceId());
		StorageUtil.save(context, DMConstant.BES_OTA, true);
	}
	
	/**
	 * Blanks every key that saveCurrentBesOtaInfo writes and sets the BES_OTA flag to false.
	 */
	private void resetBesOtaInfo(){
		StorageUtil.save(context, DMConstant.BES_OTA_ADDRESS, "");
		StorageUtil.save(context, DMConstant.BES_OTA_APPLY_SELECTED, "");
		
		StorageUtil.save(context, DMConstant.BES_OTA_VERSION, "");
		StorageUtil.save(context, DMConstant.BES_OTA_MODEL, "");
		StorageUtil.save(context, DMConstant.BES_OTA_DEVICE_ID, "");
		StorageUtil.save(context, DMConstant.BES_OTA, false);
	}
	
	/**
	 * Extracts the package into the record path and scans it; the same directory is deleted once
	 * an install finishes.
	 */
	private void prepareUpdateFile(final String filePath) {
		String extractDir = getRecordPath();
		ZipUtil.unzip(filePath, extractDir);
		getUpdateFile(extractDir); 
	}

	private void initHeadset(int apply, String otaAddress, String tag) {
		bleUpdateFileManager.setSelectedApply(apply);
		bleUpdateFileManager.setConnectAddr(otaAddress);
		bleUpdateFileManager.setTag(tag);
	}
	
	/**
	 * Detaches the connector; called on every error and completion path of both callbacks.
	 */
	@Override
	public void removeUpdateInstall() {
		if(bleUpdateFileManager != null){
			bleUpdateFileManager.removeConnector();
		}
	}
	
	/**
	 * Walks the extracted tree. The first subdirectory met is searched recursively and the scan of
	 * the current level stops there, so files listed after it are not examined. Each matching file
	 * sets that side's name, byte size and stored absolute path, and a later match on the same
	 * side overwrites an earlier one.
	 */
	private void getUpdateFile(String updateFilePath) {
		MyLog.d("updateFilePath: " + updateFilePath);
		if (updateFilePath != null) {
			File rootDir = new File(updateFilePath);
			if (rootDir.exists()) {
				File listFiles[] = rootDir.listFiles();
				if (listFiles != null) {
					for (File f : listFiles) {
						MyLog.d("kkkkk f: " + f.getAbsolutePath());
						if (f.isDirectory()) {
							getUpdateFile(f.getAbsolutePath());
							break;
						} else {
							String fileName = f.getAbsolutePath();
							String updateFile = f.getName();
							MyLog.d("kkkkk path: " + fileName + " name: " + updateFile);
							int belong = OtaFile.getUpdateFileBelong(updateFile);
							if(belong == OtaFile.RIGHT_UPDATE_FILE){
								rightUpdateFile = updateFile;
								rightSize = (int)f.length();
								SPHelper.putPreference(context,
										"ota_file_daul_right", fileName);
								MyLog.d("kkkkk rightSize: " + rightSize);
							}else if(belong == OtaFile.LEFT_UPDATE_FILE){
								leftUpdateFile = updateFile;
								leftSize = (int)f.length();
								SPHelper.putPreference(context,
										"ota_file_daul_left", fileName);
								MyLog.d("kkkkk leftSize: " + leftSize);
							}
						}
					}
				}
			}
		}
		
		// Example: mode 0 with a right image of 300000 bytes and a left one of 280000 gives
		// 580000. When no file matches, the sizes keep their previous values, which start at 0.
		if(HeadsetStatus.getUpdateMode() == 0){
			totalFileSize = rightSize + leftSize;
		}else if(HeadsetStatus.getUpdateMode() == 1){
			totalFileSize = rightSize;
		}else if(HeadsetStatus.getUpdateMode() == 2){
			totalFileSize = leftSize;
		}
		
		MyLog.d("totalFileSize: " + totalFileSize);
	}
	
	@Override
	public String getPresentTransFile() {
		return currentUpdateFileName;
	}
	
	@Override
	public int getPresentTransFileSize() {
		return totalFileSize;
	}

	@Override
	public int getPresentTransLen() {
		// Derives bytes sent from the overall percent, e.g. 580000 at 25% gives 145000.
		return totalFileSize * percent / 100;
	}
}
