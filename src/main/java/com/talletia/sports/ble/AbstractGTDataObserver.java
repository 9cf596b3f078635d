package com.talletia.sports.ble;

import androidx.lifecycle.Observer;

/**
 * Listener of buds replies (upper-case hex); GTDeviceDataAdapter calls onData, subclasses
 * implement onChanged.
 */
public abstract class AbstractGTDataObserver implements Observer<String> {

    public void onData(String data) {
        onChanged(data);
    }

    @Override
    public abstract void onChanged(String data);
}
