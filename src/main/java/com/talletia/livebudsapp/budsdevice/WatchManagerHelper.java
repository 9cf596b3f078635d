/*
 * Saves and removes bound-watch records by handing database tasks to TaskScheduler. Before saving,
 * a watch with an empty name gets its name from the Bluetooth adapter's record for its address.
 */
package com.talletia.livebudsapp.budsdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.talletia.livebudsapp.home.source.task.RemoveBindDeviceFromDBTask;
import com.talletia.livebudsapp.home.source.task.SaveBindDeviceToDBTask;
import com.talletia.sports.devices.Data.DeviceInfo;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;
import com.talletia.sports.watch.Watch;

import java.util.Map;

public class WatchManagerHelper {
    /**
     * 保存绑定的手表
     */
    public static void saveBindWatchToDB(Watch watch, Map<String, DeviceInfo> deviceList) {
        if (TextUtils.isEmpty(watch.getNameString())) {
            // getRemoteDevice only accepts upper-case hex addresses, so mAddress is upper-cased
            // first; the name read back can still be null if the system has none cached, and that
            // null is stored as the watch name.
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(watch.mAddress.toUpperCase());
            watch.setName(device.getName());
        }
        //将设备保存到表
        TaskScheduler.execute(new SaveBindDeviceToDBTask(watch));
    }

    /**
     * 移除绑定的手表
     */
    public static void removeBindWatchFromDB(String address) {
        TaskScheduler.execute(new RemoveBindDeviceFromDBTask(address));
    }

}
