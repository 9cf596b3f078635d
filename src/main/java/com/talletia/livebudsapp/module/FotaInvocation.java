/*
 * Static facade that OTA and firmware-update code calls instead of reaching into WatchManager
 * directly. Most methods read or act on WatchManager's current watch: bound and connected state,
 * OTA control commands, version, OTA address and battery maps. A few forward to the parser,
 * command and utility helpers. Several return fixed values without consulting any device.
 */
package com.talletia.livebudsapp.module;

import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.talletia.sports.ble.AbstractGTDataObserver;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.ReplyDataParser;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.shortConmand.AllGetCommand;
import com.talletia.sports.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class FotaInvocation {
    /**
     * String keys shared with callers, each equal to its own constant name.
     */
    public static final String BLE_ADDRESS = "BLE_ADDRESS";
    public static final String OTA_MODEL = "OTA_MODEL";
    public static final String BES_OTA_SEARCHED = "BES_OTA_SEARCHED";
    public static final String OTA_ADDRESS_LEFT = "OTA_ADDRESS_LEFT";
    public static final String OTA_ADDRESS_RIGHT = "OTA_ADDRESS_RIGHT";
    public static final String OTA_VERSION_LEFT = "OTA_VERSION_LEFT";
    public static final String OTA_VERSION_RIGHT = "OTA_VERSION_RIGHT";
    private static final String TAG = "FotaInvocation";

    /**
     * Reads the watch that is current at call time; the same holds for each getCurWatch call
     * below.
     */
    public static boolean isConnectedWatch() {
        return WatchManager.get().getCurWatch().isBound();
    }

    /**
     * The three send*ToOtaMode methods differ only in the code string passed to sendOtaControl:
     * "FF", "01" or "02".
     */
    public static void sendBothToOtaMode() {
        //send to watch : fota switch command
        WatchManager.get().sendOtaControl("FF");
    }

    public static void startUteOta(Handler handler, String filePath) {
    }

    public static void sendRightToOtaMode() {
        WatchManager.get().sendOtaControl("01");
    }

    public static void sendLeftToOtaMode() {
        WatchManager.get().sendOtaControl("02");
    }

    public static  void sendChangeToOtaCmd(){
    }

    public static void syncDeviceData() {
        // Skips syncing only when the current watch reports disconnected; any other state goes
        // ahead.
        if (WatchManager.get().getCurWatch().isDisConnected()) {
            return;
        }
        WatchManager.get().syncDeviceData();
    }

    public static void readVersionAndOtaAddress() {
        WatchManager.get().readVersionAndOtaAddress();
    }

    /**
     * Returns "" rather than null when nothing is bound, so callers test for an empty string.
     */
    public static String curDeviceAddress() {
        if (WatchManager.get().getCurWatch().isBound()) {
            return WatchManager.get().getCurWatch().mAddress;
        }
        return "";
    }

    @Deprecated
    public static void addVersionAndOtaAddressObserver(LifecycleOwner owner, Observer<Map<String, String>> observer) {
        // Registers on the watch object current when this runs, so a later change of current watch
        // does not move the observer.
        WatchManager.get().getCurWatch().observeVersionAndOtaAddress(owner, observer);
    }

    public static LiveData<Map<String, String>> getVersionAndOtaAddressLD() {
        return WatchManager.get().getCurWatch().getVersionAndOtaAddressLD();
    }

    /**
     * Returns the current watch's map as given, not a copy made here.
     */
    public static HashMap<String, String> getVersionAndOtaAddressMap() {
        return WatchManager.get().getCurWatch().getVersionAndOtaAddressMap();
    }

    /**
     * Forwards to ReplyDataParser.
     */
    public static HashMap<String, String> parseDeviceInfo(String input) {
        return ReplyDataParser.parseDeviceInfo(input);
    }

    /**
     * Forwards to AllGetCommand to build the get command bytes for the given key.
     */
    public static byte[] createGetCmdByKey(ByteData key) {
        return AllGetCommand.createGetCmdByKey(key);
    }

    public static int hexString2Decimal(String hexString) {
        return Util.hexString2Decimal(hexString);
    }

    public void addBleReplyListener() {
        // do nothing
    }

    public void observeBleReply() {
    }

    public static boolean write(byte[] cmd) {
        return false;
    }

    public static boolean writeFile(byte[] filePath) {
        return false;
    }

    public static boolean isGtLive() {
        return false;
    }

    public static boolean canSendCmd() {
        return true;
    }

    public static String getRunMode() {
        return "";
    }

    public static String getWatchId() {
        return WatchManager.get().getCurWatch().getId();
    }

    public static void addGtDataObserver(AbstractGTDataObserver observer) {
        // do nothing
    }

    public static void removeGtDataObserver(AbstractGTDataObserver observer) {
        // do nothing
    }

    public static String getResFlag() {
        return "";
    }

    public static String getVersion() {
        return "";
    }

    public static String getSerialNumber() {
        return "";
    }

    public static String getModel() {
        // Calls getModel twice, once for the log line and once for the return value.
        Log.d(TAG, "getModel: model = "+WatchManager.get().getCurWatch().getModel() );
        return WatchManager.get().getCurWatch().getModel();
    }

    public static int getBleMtu() {
        return -1;
    }

    public static int getFotaArea() {
        return -1;
    }

    public static int getFotaAreaForAbroad(String deviceId) {
        return -1;
    }

    /**
     * May return null, so callers must check before reading battery entries.
     */
    @Nullable
    public static HashMap<String, String> getBattery() {
        return WatchManager.get().getCurWatch().getBatteryAndStatusMap();
    }


    /**
     * Observer that accepts data and ignores it.
     */
    public static class FotaGTDataObserver extends AbstractGTDataObserver {
        @Override
        public void onChanged(String data) {
            // do nothing
        }
    }
}
