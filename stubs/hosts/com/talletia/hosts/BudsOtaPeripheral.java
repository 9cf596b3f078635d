/*
 * Stand-in for the earbuds' OTA GATT servers (host, not app code): the BES-style OTA service the
 * OtaUpdater replacement talks to (config 01, data 02, check 03, apply 04, each answered with 8x).
 * Each ear answers on its own OTA address, takes only its own side's image and moves it into
 * BudsStandIn (receiveOtaBlock / finishOta), which then reports the image's version.
 * Use: BudsOtaPeripheral.attach(buds, adapter, leftAddress, rightAddress).
 */
package com.talletia.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class BudsOtaPeripheral {
    static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BudsStandIn mBuds;
    private final Handler mRadio;

    private BudsOtaPeripheral(BudsStandIn buds) {
        mBuds = buds;
        HandlerThread thread = new HandlerThread("BudsOtaPeripheral-radio");
        thread.start();
        mRadio = new Handler(thread.getLooper());
    }

    public static BudsOtaPeripheral attach(BudsStandIn buds, BluetoothAdapter adapter, String leftAddress,
            String rightAddress) {
        BudsOtaPeripheral peripheral = new BudsOtaPeripheral(buds);
        shadowOf(adapter.getRemoteDevice(leftAddress)).setGattConnectionInterceptor(g -> peripheral.onNewGatt(g, "left"));
        shadowOf(adapter.getRemoteDevice(rightAddress)).setGattConnectionInterceptor(g -> peripheral.onNewGatt(g, "right"));
        return peripheral;
    }

    private void onNewGatt(BluetoothGatt gatt, String ear) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(OTA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadowGatt.allowCharacteristicNotification(c);
        shadowGatt.addDiscoverableService(service);
        Session session = new Session(gatt, shadowGatt.getGattCallback(), c, ear);
        shadowGatt.setGattCallback(session);
        mRadio.post(() -> session.mApp.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** One OTA connection: takes the app's frames and answers as the ear does. */
    private class Session extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        final BluetoothGattCharacteristic mChar;
        final String mEar;
        int mSize;
        int mCrc;

        Session(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic c, String ear) {
            mGatt = gatt;
            mApp = app;
            mChar = c;
            mEar = ear;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mRadio.post(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mRadio.post(() -> mApp.onDescriptorWrite(gatt, d, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue() == null ? new byte[0] : c.getValue().clone();
            mRadio.post(() -> mApp.onCharacteristicWrite(gatt, c, status));
            byte[] answer = answer(frame);
            if (mBuds.takeOtaCut(mEar)) {
                mRadio.post(() -> mApp.onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_DISCONNECTED));
            } else if (answer != null) {
                mRadio.post(() -> mApp.onCharacteristicChanged(mGatt, mChar, answer));
            }
        }

        private byte[] answer(byte[] v) {
            if (v.length == 0) {
                return null;
            }
            ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
            switch (v[0]) {
                case 0x01:
                    // The side byte (1 right, 0 left) must name this ear.
                    if (v.length < 10 || !mEar.equals(v[1] == 1 ? "right" : "left")) {
                        return new byte[] {(byte) 0x81, 1};
                    }
                    if (!mBuds.isInOtaMode("left".equals(mEar))) {
                        return new byte[] {(byte) 0x81, 2};
                    }
                    mSize = in.getInt(2);
                    mCrc = in.getInt(6);
                    return new byte[] {(byte) 0x81, 0};
                case 0x02: {
                    int have = mBuds.getOtaImage(mEar).length;
                    if (v.length > 5 && in.getInt(1) == have && have + v.length - 5 <= mSize
                            && mBuds.receiveOtaBlock(mEar, Arrays.copyOfRange(v, 5, v.length))) {
                        have += v.length - 5;
                    }
                    return ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x82).putInt(have).array();
                }
                case 0x03: {
                    CRC32 crc = new CRC32();
                    byte[] image = mBuds.getOtaImage(mEar);
                    crc.update(image);
                    boolean ok = image.length == mSize && (int) crc.getValue() == mCrc && in.getInt(1) == mCrc;
                    return new byte[] {(byte) 0x83, (byte) (ok ? 0 : 1)};
                }
                case 0x04:
                    return new byte[] {(byte) 0x84, (byte) (mBuds.finishOta(mEar) ? 0 : 1)};
                default:
                    return null;
            }
        }
    }
}
