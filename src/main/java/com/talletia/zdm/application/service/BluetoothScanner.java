/*
 * Runs a BLE scan for one device address and reports either onFound or onFailed to the registered
 * listener, giving up after about thirty seconds. startScan stops any earlier scan, then starts an
 * unfiltered low-latency scan and a one-second tick timer. The scan callback and the timer task
 * share scanAddress, mLeScanner and timer under the instance lock. Whichever side finishes first
 * nulls mLeScanner or cancels the timer, and that stops the other side from reporting a second
 * outcome.
 */
package com.talletia.zdm.application.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.text.TextUtils;

import com.talletia.zdm.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothScanner {

    private static BluetoothScanner instance = null;
    private final android.bluetooth.le.ScanCallback mCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            LogUtil.logDebug("result name: " + result.getDevice().getName());
            LogUtil.logDebug("result addr: " + result.getDevice().getAddress());
            synchronized (BluetoothScanner.this) {
                // Matching uses exact String equality, so scanAddress must have the same letter
                // case as getAddress; an empty or null target matches nothing, and the scan then
                // runs until the timeout.
                if (!TextUtils.isEmpty(scanAddress) && result.getDevice().getAddress().equals(scanAddress)) {
                    LogUtil.logDebug("BES_OTA_ADDRESS mLeScanner: " + mLeScanner);
                    // The null check makes onFound fire only once, even if more results for the
                    // same address arrive after stopScan.
                    if (mLeScanner != null) {
                        mLeScanner.stopScan(mCallback);
                        mLeScanner = null;
                        scanCallback.onFound();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        }

    };
    private BluetoothLeScanner mLeScanner;
    private Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private String scanAddress;
    private Timer timer;
    private int timerOverNum = 0;
    private ScanCallback scanCallback;

    private BluetoothScanner(Context context) {
        this.context = context;
        this.mBluetoothAdapter = BtHelper.getBluetoothAdapter(context);
    }

    public static BluetoothScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothScanner(context);

        }
        return instance;
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public synchronized void startScan(Context context, String Address) {
        scanAddress = Address;
        if (mLeScanner != null) {
            mLeScanner.stopScan(mCallback);
            mLeScanner = null;
        }
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        // A null filter list reports every advertising device, and onScanResult compares each one
        // with scanAddress.
        mLeScanner.startScan(null, scanSettings, mCallback);
        timerOverNum = 0;
        if (timer != null) {
            timer.cancel();
        }
        final Timer scanTimer = new Timer();
        timer = scanTimer;
        TimerTask timeOverTimerTask = new TimerTask() {
            @Override
            public void run() {
                synchronized (BluetoothScanner.this) {
                    // A task whose timer was replaced by a later startScan or cleared by a match
                    // sees that timer changed, and it cancels itself without counting.
                    if (timer != scanTimer) {
                        scanTimer.cancel();
                        return;
                    }
                    timerOverNum++;
                    // The first tick runs at once and sets the count to 1, so the count passes 30
                    // on the 31st tick, about 30 seconds after startScan.
                    if (timerOverNum > 30) {
                        timer.cancel();
                        if (mLeScanner != null) {
                            LogUtil.logDebug("BES_OTA_ADDRESS mLeScanner.stopScan" + timerOverNum);
                            mLeScanner.stopScan(mCallback);
                            mLeScanner = null;
                        }
                        scanCallback.onFailed();

                    }
                    LogUtil.logDebug("BES_OTA_ADDRESS timerOverNum ++++" + timerOverNum);
                }
            }
        };
        timer.schedule(timeOverTimerTask, 0, 1000);
    }

}
