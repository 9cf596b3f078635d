/*
 * Keeps device entries in the inherited mDataList up to date. It finds an entry by device address
 * to rename its device. It also copies bound and connecting flags from a status map onto each
 * device entry, and can move the connected one to the top. Entries that are not
 * AbstractDeviceAdapterData are skipped, and each change ends with notifyDataSetChanged.
 */
package com.talletia.livebudsapp.devices.adapter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.home.AbstractDeviceAdapterData;
import com.talletia.livebudsapp.recyclerView.CommonAdapter;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.devices.Data.DeviceInfo;

import java.util.Map;

public class DeviceManagementAdapter extends CommonAdapter {

    public DeviceManagementAdapter(Context context) {
        super(context);
    }

    @Nullable
    private AbstractDeviceAdapterData getDeviceAdapterData(String address) {
        if (mDataList != null) {
            for (BaseAdapterData adapterData : mDataList) {
                if (adapterData instanceof AbstractDeviceAdapterData) {
                    AbstractDeviceAdapterData deviceAdapterData = (AbstractDeviceAdapterData) adapterData;
                    if (address.equals(deviceAdapterData.deviceInfo.mDeviceAddress)) {
                        return deviceAdapterData;
                    }
                }
            }
        }
        return null;
    }

    public void setDeviceName(String address, String deviceName) {
        AbstractDeviceAdapterData adapterData = getDeviceAdapterData(address);
        if (adapterData != null) {
            DeviceInfo deviceInfo = adapterData.deviceInfo;
            // If no entry matches or the entry has no DeviceInfo, nothing is renamed and no
            // refresh happens.
            if (deviceInfo != null) {
                deviceInfo.mName = deviceName;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * 当连接状态改变时调用
     *
     * @param deviceMap         有状态的设备map
     * @param restoreConnection 连接上的设备是否需要放到第一位
     */
    public void onStatusChanged(Map<String, DeviceStatusController.DeviceStatus> deviceMap, boolean restoreConnection) {
        if (deviceMap == null) {
            return;
        }

        AbstractDeviceAdapterData connectData = null;

        // This loop expects mDataList to be set and every device entry to carry a non-null
        // deviceInfo.
        for (BaseAdapterData adapterData : mDataList) {
            if (adapterData instanceof AbstractDeviceAdapterData) {
                AbstractDeviceAdapterData deviceAdapterData = (AbstractDeviceAdapterData) adapterData;
                DeviceInfo deviceInfo = deviceAdapterData.deviceInfo;
                DeviceStatusController.DeviceStatus status = deviceMap.get(deviceInfo.mDeviceAddress);
                // A status counts only when it is filed under the device's address and also
                // reports that address.
                if (status != null && TextUtils.equals(deviceInfo.mDeviceAddress, status.getDeviceAddress())) {
                    deviceInfo.mIsConnected = status.isBound();
                    deviceInfo.mIsConnecting = status.isConnecting();
                    // If several devices are bound, the last one in list order is the one moved to
                    // the top.
                    if (restoreConnection && deviceInfo.mIsConnected) {
                        connectData = deviceAdapterData;
                    }
                }
            }
        }

        // With restoreConnection on, the bound entry is removed and put back at index 0 so it
        // shows first.
        if (connectData != null) {
            mDataList.remove(connectData);
            mDataList.add(0, connectData);
        }

        notifyDataSetChanged();
    }
}
