/*
 * Singleton with helpers that list bonded devices that are currently connected and that remove a
 * device's bond, both by reflection on non-public BluetoothAdapter and BluetoothDevice methods.
 * getConnectedDevices checks devices only when the adapter reports an overall connected state.
 * disconnectHogpAndUnPair first tries to lift the runtime's hidden-API limits and then removes the
 * bond, whether or not that first step worked. Exceptions in these paths are caught and logged, so
 * a caller gets an empty or partial list, or an unchanged bond, instead of an exception.
 */
package com.talletia.sports.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.talletia.livebudsapp.Utils.Logs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class DisconnectHogpMgr {

    private static final String TAG = "DisconnectHogpMgr";
    private static final String ZTE_WATCH_NAME = "ZTE WATCH GT";
    private static final String RED_MAGIC_WATCH_NAME = "REDMAGIC WATCH";
    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread cannot
     * see a partly built instance.
     */
    private static volatile DisconnectHogpMgr sDisconnectHogpMgr;
    @Nonnull
    private final static ParcelUuid HOGP = ParcelUuid.fromString("00001812-0000-1000-8000-00805f9b34fb");

    public static DisconnectHogpMgr getInstance() {
        // The unlocked check skips locking once the instance exists. The second check inside the
        // lock stops two threads from both constructing one.
        if (sDisconnectHogpMgr == null) {
            synchronized (DisconnectHogpMgr.class) {
                if (sDisconnectHogpMgr == null) {
                    sDisconnectHogpMgr = new DisconnectHogpMgr();
                }
            }
        }
        return sDisconnectHogpMgr;
    }

    private DisconnectHogpMgr() {
    }

    public void disConnectUnBindWatchGatt() {
    }

    /**
     * 获取所有已连接的已配对设备
     *
     * @return 设备列表
     */
    @Nonnull
    private List<BluetoothDevice> getConnectedDevices() {
        final List<BluetoothDevice> deviceList = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            final Class<BluetoothAdapter> bluetoothAdapterClass = BluetoothAdapter.class;
            // Looked up by name. If the method is absent, the exception lands in the catch below
            // and an empty list is returned.
            final Method m = bluetoothAdapterClass.getDeclaredMethod("getConnectionState");
            m.setAccessible(true);
            Integer state = (Integer) m.invoke(adapter);
            // Bonded devices are only checked when this unboxed state equals STATE_CONNECTED.
            // Otherwise the list stays empty.
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Logs.d(TAG, "BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = adapter.getBondedDevices();
                Logs.d(TAG, "devices:" + devices.size());
                for (BluetoothDevice dev : devices) {
                    Method deviceMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    m.setAccessible(true);
                    // A device is kept only when its isConnected call returns true. An exception
                    // on any device ends the loop, leaving only the devices added before it.
                    if ((boolean) deviceMethod.invoke(dev)) {
                        Logs.d(TAG, "connected:" + dev.getName());
                        deviceList.add(dev);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * 通过反射解除隐藏API限制，并取消已配对设备
     *
     * @param device 已连接设备
     */
    private void disconnectHogpAndUnPair(BluetoothDevice device) {
        if (null != device) {
            try {
                // Gets VMRuntime's getRuntime and setHiddenApiExemptions through Class methods
                // obtained by reflection, then calls setHiddenApiExemptions on the runtime
                // instance with a one-element string array.
                Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                Method forName = Class.class.getDeclaredMethod("forName", String.class);

                Class<?> vmRuntimeClass = (Class<?>) forName.invoke(null, "dalvik.system.VMRuntime");
                Method getRuntime = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "getRuntime", null);
                Method setHiddenApiExemptions = (Method) getDeclaredMethod.invoke(vmRuntimeClass, "setHiddenApiExemptions", new Class[]{String[].class});
                Object vmRuntime = getRuntime.invoke(null);
                setHiddenApiExemptions.invoke(vmRuntime, new Object[]{new String[]{"L"}});
            } catch (Throwable e) {
                // Throwable is caught, so any failure here is only logged and unPair still runs.
                Logs.e(TAG, "reflect bootstrap failed:" + e);
            }
            unPair(device);
        }
    }

    private void unPair(BluetoothDevice device) {
        if (device != null) {
            try {
                Logs.d(TAG, "call unPair().");
                // getMethod finds only public members. Failures are printed and nothing is
                // returned, so the caller cannot tell whether the bond was removed.
                Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
                removeBondMethod.invoke(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
