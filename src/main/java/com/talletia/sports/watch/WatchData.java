/*
 * Holds the data read from one device: string key constants, plain string fields, a
 * version/address map and three LiveData that start null. Watch reaches the LiveData through the
 * getters, posting new values and registering observers. Because every LiveData starts at null,
 * observers and getValue callers receive null until the first post and must handle it. resetData
 * clears the version detail and posts null battery data, so observers see the battery entry
 * disappear.
 */
package com.talletia.sports.watch;

import androidx.lifecycle.MutableLiveData;

import com.talletia.sports.ble.touchelx.data.ByteData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchData {
    public static final String TWS_STATUS = "tws_status";
    public static final String LEFT_OTA_ADDRESS = "left_ota_address";
    public static final String RIGHT_OTA_ADDRESS = "right_ota_address";
    public static final String LEFT_VERSION = "left_version";
    public static final String RIGHT_VERSION = "right_version";
    public static final String CUR_CONNECTED_MASTER_EAR = "cur_connected_master_ear";

    public static final String LEFT_BATTERY = "left_battery";
    public static final String RIGHT_BATTERY = "right_battery";
    public static final String BOX_BATTERY = "box_battery";

    public static final String LEFT_BATTERY_STATUS = "left_battery_status";
    public static final String RIGHT_BATTERY_STATUS = "right_battery_status";
    public static final String BOX_BATTERY_STATUS = "box_battery_status";

    public String mMode = "";

    public String mVersionData = "";
    public String mOtaBleAddressData = "";
    /**
     * Separate from mVersionAndAddressValue; nothing in this class keeps the two in sync.
     */
    public HashMap<String, String> mVersionAndAddressMap = new HashMap<>();

    public String mVersionDetail = "";

    public MutableLiveData<Map<String, String>> mBatteryAndStatusValue = new MutableLiveData<>(null);
    public MutableLiveData<Map<String, String>> mVersionAndAddressValue = new MutableLiveData<>(null);
    public MutableLiveData<List<ByteData>> mFunctionValueList = new MutableLiveData<>(null);

    public WatchData() {
    }

    public MutableLiveData<Map<String, String>> getBatteryAndStatusValue() {
        return mBatteryAndStatusValue;
    }

    public MutableLiveData<Map<String, String>> getVersionAndAddressValue() {
        return mVersionAndAddressValue;
    }

    public MutableLiveData<List<ByteData>> getFunctionValueListLD() {
        return mFunctionValueList;
    }

    public void resetData() {
        mVersionDetail = "";
        // postValue makes this callable from any thread, but the null reaches observers later on
        // the main thread, not immediately.
        mBatteryAndStatusValue.postValue(null);
    }
}
