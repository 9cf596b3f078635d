/*
 * Runs Bluetooth LE scans through the shared GTDeviceDataAdapter and publishes what it finds into
 * address-keyed HashMaps held as LiveData in BudsDataRepository, which screens watch through the
 * observe methods. In a normal scan, each result's raw advertisement bytes are parsed into a
 * DeviceInfo carrying company flag, master address and battery fields, and it is kept only when
 * the flag is "512D". In an OTA scan, results named exactly "OTA_" are stored under the current
 * watch's address. Each start empties the existing map in place before scanning, and connecting
 * goes through WatchManager after its shared WatchConfig is set.
 */
package com.talletia.livebudsapp.home.viewmodel;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.budsdevice.source.BudsDataRepository;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.watch.WatchConfig;
import com.talletia.sports.watch.WatchManager;
import com.talletia.sports.watch.source.data.BleScannerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 连接设备
 *
 */
public class SearchDeviceViewModel extends ViewModel {
    private static final String TAG = "SearchDeviceViewModel";
    /**
     * Adapter singleton that runs both kinds of scan; this view model only hands it callbacks.
     */
    private final GTDeviceDataAdapter mGTDeviceDataAdapter;
    private WatchManager mWatchManager;
    public SearchDeviceViewModel() {
        mGTDeviceDataAdapter = GTDeviceDataAdapter.getInstance();
        mWatchManager = WatchManager.get();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Stops the normal scan when the view model is destroyed, so the scan it started does not
        // outlive it.
        stopBleScanner();
    }

    /**
     * 更新ota设备集合
     */
    public void startOtaScanner(){
        // Clears the map in place without posting, so observers see the emptied map only with the
        // next postValue from a scan result.
        HashMap<String, DeviceInfo> ota = BudsDataRepository.getInstance().getScanOtaResultMap().getValue();
       if(null != ota){
           ota.clear();
       }
        // Only onScanResult forwards devices here; batch results and failures are passed to the
        // base class.
        mGTDeviceDataAdapter.startOtaScanner(new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (null != result) {
                    Logs.d(TAG, "onScanResult: scan ota result = " + result.toString());
                    onOtaDeviceScanned(result);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }
        });
    }

    /**
     * 更新扫描蓝牙设备集合
     */
    public void startBleScanner() {
        HashMap<String, DeviceInfo> list = BudsDataRepository.getInstance().getmScanResultList().getValue();
        if(null != list) {
            list.clear();
        }

        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (null != result) {
                    Logs.d(TAG, "onScanResult: scan result = " + result.toString());
                    onDeviceScanned(result);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                if (null != results) {
                    // Iterates over a copy of the batch list, so the loop works on a snapshot of
                    // what the scanner delivered.
                    for (ScanResult result : new ArrayList<>(results)) {
                        if (null != result) {
                            onDeviceScanned(result);
                        }
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d("LivebudsApp", "onScanFailed " + errorCode);
            }
        };
        mGTDeviceDataAdapter.startBleScanner(scanCallback);
    }

    /**
     * Parses the result, looks up the stored entry by the device's own address, and adds or
     * replaces it only when the flag matches and the entry differs. For example, the first "512D"
     * result for address A finds no entry, since equals(null) is false, so it is put and posted. A
     * repeat that DeviceInfo.equals reports as equal is not posted again.
     */
    private void onDeviceScanned(ScanResult scanResult) {
        Logs.d(TAG, "scan found device !");
        DeviceInfo newDevice = parseBroadCastInfo(scanResult);
        //判断扫描到的设备是否已经存在集合中
        HashMap<String, DeviceInfo> value = BudsDataRepository.getInstance().getmScanResultList().getValue();
        if(value == null){
            // With no map in the repository yet, a new one is filled and becomes the LiveData
            // value when posted.
            value = new HashMap<>();
        }
        Log.d(TAG, "onDeviceScanned: newDevice.companyFlag = " + newDevice.mCompanyFlag);
        DeviceInfo deviceInfo = value.get(newDevice.mDeviceAddress);
        if ("512D".equals(newDevice.mCompanyFlag) && !newDevice.equals(deviceInfo)) { // 更新扫描到设备信息
            value.put(newDevice.mDeviceAddress, newDevice);
            Logs.d(TAG, "postScanResult");
            // postValue may be called from the scanner's callback thread; it posts the same
            // mutated map instance, so observers always get the whole address-to-device map.
            BudsDataRepository.getInstance().getmScanResultList().postValue(value);
        }
    }

    /**
     * The key is the current watch's address, not the scanned device's, so the map holds at most
     * one OTA entry per current watch; the OTA device's own address stays in mDeviceAddress.
     */
    private void onOtaDeviceScanned(ScanResult scanOtaResult) {
        Log.d(TAG, "onOtaDeviceScanned >--->");
        DeviceInfo newDevice = new DeviceInfo(scanOtaResult);
        HashMap<String, DeviceInfo> value = BudsDataRepository.getInstance().getScanOtaResultMap().getValue();
        if(value == null ){
            value = new HashMap<>();
        }
        //判断扫描到的设备是否已经存在map中
        DeviceInfo deviceInfo = value.get(mWatchManager.getCurWatch().mAddress);
        // Case-sensitive exact match: a name such as "OTA_L" is not accepted.
        if ("OTA_".equals(newDevice.mName) && !newDevice.equals(deviceInfo)) { // 更新扫描到设备信息
            Log.d(TAG, "onOtaDeviceScanned: name = " + newDevice.mName + " OTA_Address = " + newDevice.mDeviceAddress);
            value.put(mWatchManager.getCurWatch().mAddress, newDevice);
            BudsDataRepository.getInstance().getScanOtaResultMap().postValue(value);
        }
    }

    /**
     * Without a scan record every field keeps its default ("" or 0), so the companyFlag is "" and
     * onDeviceScanned drops the device.
     */
    private DeviceInfo parseBroadCastInfo(ScanResult scanResult) {
        String masterBleAddress = "";
        String companyFlag = "";
        BleScannerData bleScannerData = new BleScannerData();
        int classicalBleConnectStatus = 0;
        int boxBatteryStatus = 0;
        String boxBatteryValue = "";
        int rightBatteryStatus = 0;
        String rightBatteryValue = "";
        int leftBatteryStatus = 0;
        String leftBatteryValue = "";
        if (null != scanResult.getScanRecord()) {
            bleScannerData.parseReplyBytesData(scanResult.getScanRecord().getBytes());
            if (bleScannerData.getMasterAddressData() != null) {
                // The master address stays "" when the parser yields no master address data.
                masterBleAddress = bleScannerData.getMasterAddressData().toMacAddress();
            }
            companyFlag = bleScannerData.getCompanyFlag();

            classicalBleConnectStatus = bleScannerData.getClassicBluetoothFlagToBits(5, 6);

            boxBatteryStatus = bleScannerData.getBoxBatteryStatusToBits();
            // Battery levels are stored as strings on DeviceInfo, converted with String.valueOf.
            boxBatteryValue = String.valueOf(bleScannerData.getBoxBatteryValue());

            leftBatteryStatus = bleScannerData.getLeftEarpodsBatteryStatusToBits();
            leftBatteryValue = String.valueOf(bleScannerData.getLeftEarpodsBatteryValue());

            rightBatteryStatus = bleScannerData.getRightEarpodsBatteryStatusToBits();
            rightBatteryValue = String.valueOf(bleScannerData.getRightEarpodsBatteryValue());
        }
        // The parsed fields are layered onto the DeviceInfo built from the ScanResult itself.
        DeviceInfo deviceInfo = new DeviceInfo(scanResult);
        deviceInfo.mCompanyFlag = companyFlag;
        deviceInfo.mMasterAddress = masterBleAddress;
        deviceInfo.mClassicalBleConnectStatus = classicalBleConnectStatus;
        deviceInfo.mBoxBatteryStatus = boxBatteryStatus;
        deviceInfo.mBoxBattery = boxBatteryValue;
        deviceInfo.mRightBatteryStatus = rightBatteryStatus;
        deviceInfo.mRightBattery = rightBatteryValue;
        deviceInfo.mLeftBatteryStatus = leftBatteryStatus;
        deviceInfo.mLeftBattery = leftBatteryValue;
        Logs.d("LivebudsApp", "boxBatteryValue=" + boxBatteryValue + " rightBatteryValue=" + rightBatteryValue + " leftBatteryValue=" + leftBatteryValue);
        return deviceInfo;
    }

    private boolean isDeviceDiscoverable(ScanResult result) {
        Logs.d(TAG, "isDeviceDiscoverable -----------");
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            // 如果没有广播信息，则认为是不可发现的设备
            return false;
        }
        int advertiseFlags = scanRecord.getAdvertiseFlags();
        return ((advertiseFlags & 0x03) != 0);
    }

    /**
     * 停止蓝牙设备扫描
     */
    public void stopBleScanner() {
        mGTDeviceDataAdapter.stopBleScanner();
    }

    /**
     * The observer receives the repository's HashMap of address to DeviceInfo each time it is
     * posted.
     */
    public void observeBleScannerData(LifecycleOwner owner, Observer observer) {
        BudsDataRepository.getInstance().getmScanResultList().observe(owner, observer);
    }

    public void observeOtaScannerData(LifecycleOwner owner, Observer observer) {
        BudsDataRepository.getInstance().getScanOtaResultMap().observe(owner, observer);
    }

    public void observeTimeOutToRefreshData(LifecycleOwner owner, Observer observer) {
        BudsDataRepository.getInstance().getTimeOutToRefreshLiveData().observe(owner, observer);
    }

    public void observeIsUserCancelConnecting(LifecycleOwner owner, Observer observer) {
        BudsDataRepository.getInstance().getIsUserCancelConnectingLiveData().observe(owner, observer);
    }

    public boolean isDevicePaired() {
        return false;
    }



    /**
     * Sets auto-bind to isforward and turns reconnect off on the shared WatchConfig before the
     * connect call, so this connection attempt runs with those settings.
     */
    public void connectBleDevice(DeviceInfo newWatch,boolean isforward) {
        WatchConfig config = WatchManager.get().getWatchConfig();
        config.setAutoBind(isforward);
        config.setCanReconnect(false);
        WatchManager.get().connectNewWatch(newWatch,isforward,false);
    }
}
