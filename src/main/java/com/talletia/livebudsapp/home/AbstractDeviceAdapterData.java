/*
 * Base for adapter rows tied to a device. It passes the view type to CommonAdapter.BaseAdapterData
 * and keeps the given DeviceInfo in a public field for subclasses.
 */
package com.talletia.livebudsapp.home;

import com.talletia.livebudsapp.recyclerView.CommonAdapter;
import com.talletia.sports.devices.Data.DeviceInfo;

/**
 * adapter device data
 */
public abstract class AbstractDeviceAdapterData extends CommonAdapter.BaseAdapterData {
    public DeviceInfo deviceInfo;

    public AbstractDeviceAdapterData(int type, DeviceInfo deviceInfo) {
        super(type);
        this.deviceInfo = deviceInfo;
    }


}
