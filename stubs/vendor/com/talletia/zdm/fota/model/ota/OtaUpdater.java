/*
 * Replacement for the earbud chip vendor's OTA driver (outside code). Sends one ear's image to
 * that ear over BLE GATT in acknowledged chunks and reports through the installer's callback:
 * onErrorCode(stage) 0 connecting, 1 config, 2 transferring, 3 connect retry; onProgress(0..100);
 * onComplete(); onError(code) 1 Bluetooth disconnected, 2 image file error, 3 ear refused / check
 * failed, 4 ear left OTA mode.
 *
 * Frames (written to OTA_CHARACTERISTIC, answers come as notifications of the same
 * characteristic; integers little-endian):
 *   01 side(1) size(4) crc32(4)   config      -> 81 status(1)          (0 ok, 2 not in OTA mode yet: asked
 *                                                                     again every 500 ms, 20 times)
 *   02 offset(4) data(n)          data chunk  -> 82 nextOffset(4)      (the ear says where to go on)
 *   03 crc32(4)                   end, check  -> 83 status(1)          (0 = image ok)
 *   04                            apply       -> 84 status(1), then the ear restarts
 *   ear -> 8F                     the ear left OTA mode
 */
package com.talletia.zdm.fota.model.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.talletia.zdm.fota.model.DualEarOtaInstaller;
import com.talletia.zdm.fota.model.ota.store.OtaFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

@SuppressWarnings("deprecation")
public class OtaUpdater {
    private static final String TAG = "OtaUpdater";
    public static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    public static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int CHUNK_SIZE = 160;
    private static final long STEP_TIMEOUT_MS = 10000;
    private static final int CONNECT_TRIES = 2;
    private static final int CONFIG_TRIES = 20;

    private final Context mContext;
    private final Handler mHandler;
    private int mEarSide;
    private String mOtaAddress;
    private String mEarName;
    private DualEarOtaInstaller.InstallCallback mCallback;

    // State of the running transfer; touched only on mHandler's thread.
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mOtaChar;
    private byte[] mImage;
    private int mCrc;
    private int mTries;
    private int mConfigTries;
    private int mLastPercent;
    private int mRun;
    private boolean mRunning;

    public OtaUpdater(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread("OtaUpdater");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    /** 1 = right ear, 0 = left ear. */
    public void setEarSide(int side) {
        mEarSide = side;
    }

    public void setOtaAddress(String address) {
        mOtaAddress = address;
    }

    public void setEarName(String name) {
        mEarName = name;
    }

    public void setInstallCallback(DualEarOtaInstaller.InstallCallback callback) {
        mCallback = callback;
    }

    public void startUpdate() {
        mHandler.post(this::begin);
    }

    public void stopUpdate() {
        mHandler.post(() -> {
            mRun++;
            mRunning = false;
            closeGatt();
        });
    }

    private void begin() {
        closeGatt();
        mRun++;
        mRunning = true;
        mTries = 0;
        mLastPercent = -1;
        String key = mEarSide == 1 ? "ota_file_daul_right" : "ota_file_daul_left";
        String path = OtaFileStore.load(mContext, key);
        Log.d(TAG, "start " + mEarName + " " + mOtaAddress + " image " + path);
        try {
            mImage = readFile(path);
        } catch (IOException e) {
            fail(2, "image not readable: " + e);
            return;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(mImage);
        mCrc = (int) crc32.getValue();
        connect();
    }

    private void connect() {
        mTries++;
        mCallback.onErrorCode(mTries > 1 ? 3 : 0);
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || mOtaAddress == null || !BluetoothAdapter.checkBluetoothAddress(mOtaAddress)) {
            fail(1, "no adapter or bad address " + mOtaAddress);
            return;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mOtaAddress);
        final int run = mRun;
        mGatt = device.connectGatt(mContext, false, new GattCallback(run), BluetoothDevice.TRANSPORT_LE);
        armTimeout(run, "connect");
    }

    private void armTimeout(final int run, final String step) {
        mHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
        mHandler.postAtTime(() -> {
            if (run == mRun && mRunning) {
                onLinkLost("timeout in " + step);
            }
        }, TIMEOUT_TOKEN, android.os.SystemClock.uptimeMillis() + STEP_TIMEOUT_MS);
    }

    private static final Object TIMEOUT_TOKEN = new Object();

    private void onLinkLost(String why) {
        Log.w(TAG, why);
        boolean linked = mOtaChar != null;
        closeGatt();
        if (!linked && mTries < CONNECT_TRIES) {
            mRun++;
            connect();
        } else {
            fail(1, why);
        }
    }

    private void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(OTA_SERVICE);
        BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(OTA_CHARACTERISTIC);
        if (ch == null) {
            fail(3, "ear has no OTA service");
            return;
        }
        mOtaChar = ch;
        gatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor cccd = ch.getDescriptor(CCCD);
        if (cccd != null) {
            // The config goes out once the ear has taken the notification switch.
            armTimeout(mRun, "notification switch");
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        } else {
            onNotificationsOn();
        }
    }

    private void onNotificationsOn() {
        mCallback.onErrorCode(1);
        mConfigTries = 0;
        sendConfig();
    }

    private void sendConfig() {
        ByteBuffer frame = frame(10).put((byte) 0x01).put((byte) mEarSide).putInt(mImage.length).putInt(mCrc);
        write(frame.array());
    }

    private void onFrame(byte[] v) {
        if (v == null || v.length == 0) {
            return;
        }
        int op = v[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        switch (op) {
            case 0x81:
                if (v.length >= 2 && v[1] == 2 && ++mConfigTries < CONFIG_TRIES) {
                    // The ear has not entered OTA mode yet: ask again shortly.
                    final int run = mRun;
                    mHandler.postDelayed(() -> {
                        if (run == mRun && mRunning) {
                            sendConfig();
                        }
                    }, 500);
                    return;
                }
                if (v.length < 2 || v[1] != 0) {
                    fail(3, "config refused");
                    return;
                }
                mCallback.onErrorCode(2);
                sendChunk(0);
                break;
            case 0x82:
                int next = v.length >= 5 ? in.getInt(1) : -1;
                if (next < 0 || next > mImage.length) {
                    fail(3, "bad offset " + next);
                } else if (next == mImage.length) {
                    write(frame(5).put((byte) 0x03).putInt(mCrc).array());
                } else {
                    sendChunk(next);
                }
                break;
            case 0x83:
                if (v.length < 2 || v[1] != 0) {
                    fail(3, "image check failed on the ear");
                    return;
                }
                write(new byte[] {0x04});
                break;
            case 0x84:
                if (v.length < 2 || v[1] != 0) {
                    fail(3, "apply refused");
                    return;
                }
                finish();
                break;
            case 0x8F:
                fail(4, "ear left OTA mode");
                break;
            default:
                Log.w(TAG, "unknown frame " + op);
        }
    }

    private void sendChunk(int offset) {
        int n = Math.min(CHUNK_SIZE, mImage.length - offset);
        ByteBuffer frame = frame(5 + n).put((byte) 0x02).putInt(offset).put(mImage, offset, n);
        write(frame.array());
        int percent = (int) ((long) offset * 100 / mImage.length);
        if (percent != mLastPercent) {
            mLastPercent = percent;
            mCallback.onProgress(percent);
        }
    }

    private void write(byte[] value) {
        armTimeout(mRun, "frame " + (value[0] & 0xFF));
        mOtaChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mOtaChar.setValue(value);
        if (!mGatt.writeCharacteristic(mOtaChar)) {
            fail(1, "write refused");
        }
    }

    private void finish() {
        mRunning = false;
        mRun++;
        mHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
        closeGatt();
        Log.d(TAG, mEarName + " updated");
        mCallback.onProgress(100);
        mCallback.onComplete();
    }

    private void fail(int code, String why) {
        Log.w(TAG, mEarName + " failed (" + code + "): " + why);
        mRunning = false;
        mRun++;
        mHandler.removeCallbacksAndMessages(TIMEOUT_TOKEN);
        closeGatt();
        mCallback.onError(code);
    }

    private void closeGatt() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        mOtaChar = null;
    }

    private static ByteBuffer frame(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] readFile(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no image path");
        }
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    throw new IOException("short read");
                }
                off += n;
            }
        }
        if (data.length == 0) {
            throw new IOException("empty image");
        }
        return data;
    }

    /** GATT events of one run, moved onto the updater's thread. */
    private class GattCallback extends BluetoothGattCallback {
        private final int mMyRun;

        GattCallback(int run) {
            mMyRun = run;
        }

        private void post(Runnable r) {
            mHandler.post(() -> {
                if (mMyRun == mRun && mRunning) {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    armTimeout(mMyRun, "discovery");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    onLinkLost("disconnected");
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> onServicesReady(gatt));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    onNotificationsOn();
                } else {
                    fail(3, "ear refused notifications " + status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            final byte[] copy = Arrays.copyOf(value, value.length);
            post(() -> onFrame(copy));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            if (value != null) {
                onCharacteristicChanged(gatt, ch, value);
            }
        }
    }
}
