package com.talletia.zdm.application.service;

/**
 * Result of BluetoothScanner's search for the stored OTA address.
 */
public interface ScanCallback {
    void onFound();

    void onFailed();
}
