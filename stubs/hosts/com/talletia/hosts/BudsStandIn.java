/*
 * Stand-in for the earbuds (host, not app code): a BLE GATT peripheral on Robolectric's Bluetooth
 * shadows plus the classic side (bond state, ACL link). It advertises 0xFEE8 with the 2D 51
 * manufacturer record, serves service 0xA001 and computes every answer from its own state:
 * battery (0x0008), touch table (0x000D), denoise/game (0x1002), version + OTA addresses (0x0007).
 * Commands written to 0x1001 / 0x000D change that state and are notified back when the app has
 * enabled notifications. The frames are those of shared/gaps/ble.md.
 * Pairing: the phone's createBond on the classic address is answered with the BONDING -> BONDED
 * broadcast. After "clear pairing" (FF 02 02 00) the buds take no BLE link until paired again.
 *
 * Use: BudsStandIn buds = BudsStandIn.powerOn(); buds.bindTo(appAdapter) (or bindToDefaultAdapter()).
 * The app's BluetoothLeService must be a real bound service: -Drobolectric.bindRealServices=true.
 */
package com.talletia.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.talletia.livebudsapp.home.source.task.GetAllBindDevicesFromDBTask;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BudsStandIn {

    public static final String DEFAULT_ADDRESS = "C0:FF:EE:00:66:01";
    public static final String DEFAULT_CLASSIC_ADDRESS = "C0:FF:EE:00:66:02";
    /** Each ear's OTA address; it advertises "OTA_" only while that ear is in OTA mode. */
    public static final String OTA_ADDRESS_LEFT = "C0:FF:EE:00:66:0A";
    public static final String OTA_ADDRESS_RIGHT = "C0:FF:EE:00:66:0B";
    public static final String DEFAULT_NAME = "ZTE LiveBuds Pro";

    static final UUID SERVICE = uuid16(0xA001);
    static final UUID WRITER = uuid16(0x1001);
    static final UUID FUNCTION_RETURN = uuid16(0x1002);
    static final UUID VERSION = uuid16(0x0007);
    static final UUID BATTERY = uuid16(0x0008);
    static final UUID FUNCTION_SET = uuid16(0x000D);
    static final UUID EQ = uuid16(0x000B);
    static final UUID CCCD = uuid16(0x2902);

    /** The status Android reports for a connection the remote side did not take. */
    private static final int GATT_ERROR = 133;

    /**
     * Factory gestures, the product's defaults in the app's codes: single tap volume down (left) /
     * up (right), double tap play/pause, triple tap voice assistant (left) / game mode (right),
     * press and hold mode switch; in calls the values the app pairs with those choices.
     */
    private static final byte[] DEFAULT_TOUCH = {0x06, 0x01, 0x04, 0x05, 0x01, 0x07, 0x0C, 0x0C,
            0x06, 0x08, 0x00, 0x05, 0x08, 0x00, 0x09, 0x09};

    private static BudsStandIn sCurrent;

    // ---- state ----
    public final String mAddress;
    public final String mClassicAddress;
    private String mName;
    private int mLeftLevel = 80;
    private int mRightLevel = 70;
    private int mBoxLevel = 60;
    private boolean mLeftCharging;
    private boolean mRightCharging;
    private boolean mBoxCharging = true;
    private int mDenoiseMode;
    private int mGameMode;
    private final byte[] mTouch = DEFAULT_TOUCH.clone();
    private final byte[] mLeftVersion = {0x01, 0x00, 0x02, 0x05};
    private final byte[] mRightVersion = {0x01, 0x00, 0x02, 0x05};
    private boolean mPairedWithPhone = true;
    /** The phone's classic bond as the buds last saw it (a new bond made by the phone is answered). */
    private boolean mClassicBonded;
    private boolean mLeftOta;
    private boolean mRightOta;
    private final Map<String, ByteArrayOutputStream> mOtaImages = new HashMap<>();
    private final Map<String, byte[]> mInstalledImages = new HashMap<>();
    private final Map<String, Integer> mOtaCuts = new HashMap<>();
    private final List<String> mWrites = new ArrayList<>();

    // ---- radio ----
    private final Handler mRadio;
    private BluetoothAdapter mAdapter;
    private final List<Link> mLinks = new ArrayList<>();
    private ScanResult mScanResult;

    private BudsStandIn(String address, String classicAddress, String name) {
        mAddress = address;
        mClassicAddress = classicAddress;
        mName = name;
        HandlerThread thread = new HandlerThread("BudsStandIn-radio");
        thread.start();
        mRadio = new Handler(thread.getLooper());
    }

    /** Powers on a pair of buds with the default addresses and name. */
    public static BudsStandIn powerOn() {
        return powerOn(DEFAULT_ADDRESS, DEFAULT_CLASSIC_ADDRESS, DEFAULT_NAME);
    }

    public static synchronized BudsStandIn powerOn(String address, String classicAddress, String name) {
        sCurrent = new BudsStandIn(address, classicAddress, name);
        return sCurrent;
    }

    public static BudsStandIn current() {
        return sCurrent;
    }

    /** Attaches the buds to the adapter the app uses: enables it, serves GATT, advertises. */
    public BudsStandIn bindTo(BluetoothAdapter adapter) {
        mAdapter = adapter;
        // What the phone grants an app that targets API 30 and declares BLUETOOTH / BLUETOOTH_ADMIN:
        // both at install, and on Android 12 and later BLUETOOTH_SCAN / BLUETOOTH_CONNECT with them
        // (the platform's split of BLUETOOTH for apps below API 31), with no run-time request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        // The phone has Bluetooth LE (the manifest requires it).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mAddress);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(mName);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onNewGatt);
        // The buds accept the phone's pairing request (createBond) on their classic address.
        shadowOf(adapter.getRemoteDevice(mClassicAddress)).setCreatedBond(true);
        Thread pairing = new Thread(this::watchPairingRequests, "BudsStandIn-pairing");
        pairing.setDaemon(true);
        pairing.start();
        awaitAppStartRead();
        advertise(mAddress, mName);
        // The ears' OTA GATT servers (each answers "not in OTA mode" until its ear enters it).
        BudsOtaPeripheral.attach(this, adapter, OTA_ADDRESS_LEFT, OTA_ADDRESS_RIGHT);
        return this;
    }

    /**
     * Completes the pairing when the phone has bonded the classic address (the app's createBond),
     * and unpairs when the phone removes that bond (removeBond).
     */
    private void watchPairingRequests() {
        while (true) {
            answerPairingRequest();
            sleep(50);
        }
    }

    private void answerPairingRequest() {
        boolean answer;
        boolean removed;
        synchronized (this) {
            BluetoothDevice classic = mAdapter.getRemoteDevice(mClassicAddress);
            boolean bonded = classic.getBondState() == BluetoothDevice.BOND_BONDED;
            answer = bonded && !mClassicBonded;
            removed = !bonded && mClassicBonded;
            mClassicBonded = bonded;
            if (!bonded) {
                // Not bonded: the buds are pairable again.
                shadowOf(classic).setCreatedBond(true);
            }
            if (removed) {
                // The phone removed the bond (removeBond): the device leaves its bonded list.
                Set<BluetoothDevice> bondedDevices = new HashSet<>(mAdapter.getBondedDevices());
                bondedDevices.remove(classic);
                shadowOf(mAdapter).setBondedDevices(bondedDevices);
            }
        }
        if (answer) {
            bondClassic();
        } else if (removed) {
            // Unpaired, the buds drop the classic link.
            setClassicConnected(false);
        }
    }

    /** Real time (SystemClock.sleep would move Robolectric's clock). */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The buds come in range once the phone's app has read its bound devices at start (a DB read). */
    private static void awaitAppStartRead() {
        for (int i = 0; i < 250 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().startsWith(GetAllBindDevicesFromDBTask.class.getName())); i++) {
            sleep(20);
        }
    }

    public BudsStandIn bindToDefaultAdapter() {
        return bindTo(BluetoothAdapter.getDefaultAdapter());
    }

    // ---------------------------------------------------------------- classic side

    /**
     * Bonds the classic (A2DP/HFP) side with the phone (a bond the phone made), reports the bond
     * broadcast, then brings the classic link up as earbuds do once bonded.
     */
    public BudsStandIn bondClassic() {
        BluetoothDevice classic = mAdapter.getRemoteDevice(mClassicAddress);
        synchronized (this) {
            mPairedWithPhone = true;
            mClassicBonded = true;
            shadowOf(classic).setBondState(BluetoothDevice.BOND_BONDED);
        }
        shadowOf(classic).setName(mName);
        shadowOf(classic).setCreatedBond(true);
        Set<BluetoothDevice> bonded = new HashSet<>(mAdapter.getBondedDevices());
        bonded.add(classic);
        shadowOf(mAdapter).setBondedDevices(bonded);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classic)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        return setClassicConnected(true);
    }

    /** Brings the classic ACL link up or down and sends the matching broadcast. */
    public BudsStandIn setClassicConnected(boolean connected) {
        BluetoothDevice classic = mAdapter.getRemoteDevice(mClassicAddress);
        shadowOf(classic).setConnected(connected);
        broadcast(new Intent(connected ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
        return this;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // ---------------------------------------------------------------- state API for tests / start

    public synchronized void setBattery(int left, boolean leftCharging, int right, boolean rightCharging,
                                        int box, boolean boxCharging) {
        mLeftLevel = left;
        mLeftCharging = leftCharging;
        mRightLevel = right;
        mRightCharging = rightCharging;
        mBoxLevel = box;
        mBoxCharging = boxCharging;
        notifyValue(BATTERY, batteryFrame());
    }

    public synchronized int getDenoiseMode() {
        return mDenoiseMode;
    }

    public synchronized int getGameMode() {
        return mGameMode;
    }

    /** Function code of touch event 1..16. */
    public synchronized int getTouchFunction(int event) {
        return mTouch[event - 1];
    }

    public synchronized boolean isPairedWithPhone() {
        return mPairedWithPhone;
    }

    public synchronized boolean isInOtaMode(boolean left) {
        return left ? mLeftOta : mRightOta;
    }

    public synchronized String getName() {
        return mName;
    }

    /** Every frame the app wrote, as "<char uuid16>:<HEX>". */
    public synchronized List<String> getWrites() {
        return new ArrayList<>(mWrites);
    }

    /** Image bytes received by one ear ("left"/"right") in OTA mode. */
    public synchronized byte[] getOtaImage(String ear) {
        ByteArrayOutputStream image = mOtaImages.get(ear);
        return image == null ? new byte[0] : image.toByteArray();
    }

    /** Takes a block of a firmware image for one ear; refused unless that ear is in OTA mode. */
    public synchronized boolean receiveOtaBlock(String ear, byte[] block) {
        if (!("left".equals(ear) ? mLeftOta : mRightOta)) {
            return false;
        }
        mOtaImages.computeIfAbsent(ear, k -> new ByteArrayOutputStream()).write(block, 0, block.length);
        return true;
    }

    /**
     * The ear ("left"/"right") drops its OTA link once, when it holds this many image bytes (as when
     * it goes out of range mid-transfer); it stays in OTA mode with what it received.
     */
    public synchronized void cutOtaLinkAt(String ear, int bytes) {
        mOtaCuts.put(ear, bytes);
    }

    /** True once, when the ear's received image has reached its cut. */
    synchronized boolean takeOtaCut(String ear) {
        Integer at = mOtaCuts.get(ear);
        if (at == null || getOtaImage(ear).length < at) {
            return false;
        }
        mOtaCuts.remove(ear);
        return true;
    }

    /** The image an ear ("left"/"right") last applied; empty before any. */
    public synchronized byte[] getInstalledImage(String ear) {
        return mInstalledImages.getOrDefault(ear, new byte[0]).clone();
    }

    /**
     * Ends an ear's OTA: the image's first 4 bytes become its version, the ear leaves OTA mode and
     * notifies its new version record.
     */
    public synchronized boolean finishOta(String ear) {
        byte[] image = getOtaImage(ear);
        if (image.length < 4) {
            return false;
        }
        System.arraycopy(image, 0, "left".equals(ear) ? mLeftVersion : mRightVersion, 0, 4);
        if ("left".equals(ear)) {
            mLeftOta = false;
        } else {
            mRightOta = false;
        }
        mInstalledImages.put(ear, mOtaImages.remove(ear).toByteArray());
        mRadio.post(this::advertiseOta);
        notifyValue(VERSION, versionFrame());
        return true;
    }

    /** Drops the BLE link (e.g. case closed). */
    public void dropLink() {
        List<Link> links;
        synchronized (this) {
            links = new ArrayList<>(mLinks);
            mLinks.clear();
        }
        for (Link link : links) {
            mRadio.post(() -> link.mAppCallback.onConnectionStateChange(link.mGatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    // ---------------------------------------------------------------- frames

    synchronized byte[] batteryFrame() {
        return new byte[]{batteryByte(mLeftLevel, mLeftCharging), batteryByte(mRightLevel, mRightCharging),
                batteryByte(mBoxLevel, mBoxCharging)};
    }

    private static byte batteryByte(int level, boolean charging) {
        return (byte) ((charging ? 0x80 : 0) | (level & 0x7F));
    }

    synchronized byte[] denoiseFrame() {
        return new byte[]{(byte) 0xFB, 0x04, 0x0C, (byte) mDenoiseMode, 0x0D, (byte) mGameMode};
    }

    synchronized byte[] touchTableFrame() {
        byte[] frame = new byte[32];
        for (int i = 0; i < 16; i++) {
            frame[2 * i] = (byte) (i + 1);
            frame[2 * i + 1] = mTouch[i];
        }
        return frame;
    }

    /**
     * F9, master ear (01 left), then per ear: flag, length, TWS status, version(4), the ear's OTA
     * address reversed(6) (the address its OTA service answers on, in and out of OTA mode).
     */
    synchronized byte[] versionFrame() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xF9);
        out.write(0x01);
        earBlock(out, mLeftVersion, OTA_ADDRESS_LEFT);
        earBlock(out, mRightVersion, OTA_ADDRESS_RIGHT);
        return out.toByteArray();
    }

    private static void earBlock(ByteArrayOutputStream out, byte[] version, String mac) {
        out.write(0x01);
        out.write(0x0B);
        out.write(0x01);
        out.write(version, 0, 4);
        byte[] macBytes = macBytes(mac);
        for (int i = macBytes.length - 1; i >= 0; i--) {
            out.write(macBytes[i]);
        }
    }

    private static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** Adv (flags, 0xFEE8, name) + scan response (manufacturer 2D 51 record, J2 layout). */
    synchronized byte[] advertisement(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xE8, (byte) 0xFE}, 0, 7);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(0x1B);
        out.write(0xFF);
        out.write(0x2D);
        out.write(0x51);
        out.write(new byte[]{0x66, 0x00, 0x00, 0x03}, 0, 4);
        boolean classicConnected = mAdapter != null
                && mAdapter.getRemoteDevice(mClassicAddress).getBondState() == BluetoothDevice.BOND_BONDED;
        out.write(classicConnected ? 0x04 : 0x00);
        byte[] battery = batteryFrame();
        out.write(battery, 0, 3);
        out.write(new byte[3], 0, 3);
        byte[] master = macBytes(mClassicAddress);
        out.write(new byte[]{master[1], master[0], master[2], master[5], master[4], master[3]}, 0, 6);
        out.write(0x00);
        out.write(new byte[6], 0, 6);
        return out.toByteArray();
    }

    private void advertise(String address, String name) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name));
        ScanResult result = new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(mAdapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        if (address.equals(mAddress)) {
            mScanResult = result;
        }
    }

    /** An ear's OTA address advertises "OTA_" while that ear is in OTA mode, and nothing otherwise. */
    private void advertiseOta() {
        advertiseOta(OTA_ADDRESS_LEFT, isInOtaMode(true));
        advertiseOta(OTA_ADDRESS_RIGHT, isInOtaMode(false));
    }

    private void advertiseOta(String address, boolean inOtaMode) {
        if (inOtaMode) {
            advertise(address, "OTA_");
        } else {
            // The scanner keeps its results; the device read from them no longer has the name.
            shadowOf(mAdapter.getRemoteDevice(address)).setName(null);
        }
    }

    /** The buds' current advertisement as the phone's scanner reports it. */
    public ScanResult scanResult() {
        return mScanResult;
    }

    // ---------------------------------------------------------------- GATT server side

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        if (!isPairedWithPhone()) {
            // Pairing cleared: no link is taken until the phone pairs the buds again.
            BluetoothGattCallback app = shadowGatt.getGattCallback();
            mRadio.post(() -> app.onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int perms = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        Link link = new Link(gatt, shadowGatt.getGattCallback());
        link.add(service, WRITER, write | notify, perms, true);
        link.add(service, FUNCTION_RETURN, read | notify, perms, true);
        link.add(service, VERSION, read | notify, perms, true);
        link.add(service, BATTERY, read | notify, perms, true);
        link.add(service, FUNCTION_SET, read | write, perms, false);
        link.add(service, EQ, write, perms, false);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & notify) != 0) {
                shadowGatt.allowCharacteristicNotification(c);
            }
        }
        shadowGatt.addDiscoverableService(service);
        shadowGatt.setGattCallback(link);
        synchronized (this) {
            mLinks.add(link);
            link.refresh();
        }
        mRadio.post(() -> link.mAppCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** Applies a written frame to the state; returns the characteristic whose value changed. */
    private synchronized UUID apply(UUID characteristic, byte[] v) {
        mWrites.add(String.format("%04X:%s", uuidShort(characteristic), hex(v)));
        if (FUNCTION_SET.equals(characteristic) && v.length == 2) {
            int event = v[0] & 0xFF;
            int function = v[1] & 0xFF;
            if (event >= 1 && event <= 16) {
                mTouch[event - 1] = (byte) function;
            }
            return FUNCTION_SET;
        }
        if (!WRITER.equals(characteristic) || v.length < 4 || (v[0] & 0xFF) != 0xFF || (v[1] & 0xFF) != v.length - 2) {
            return null;
        }
        int code = v[2] & 0xFF;
        if (v.length == 5 && code == 0x0C && (v[4] & 0xFF) <= 0x04) {
            mDenoiseMode = v[4];
            return FUNCTION_RETURN;
        }
        if (v.length == 5 && code == 0x0D && (v[4] & 0xFF) <= 0x01) {
            mGameMode = v[4];
            return FUNCTION_RETURN;
        }
        if (v.length == 4 && code == 0x0E) {
            int ear = v[3] & 0xFF;
            mLeftOta = ear == 0xFF || ear == 0x02;
            mRightOta = ear == 0xFF || ear == 0x01;
            mRadio.post(this::advertiseOta);
            return VERSION;
        }
        if (v.length == 4 && (code == 0x01 || code == 0x03)) {
            mDenoiseMode = 0;
            mGameMode = 0;
            System.arraycopy(DEFAULT_TOUCH, 0, mTouch, 0, DEFAULT_TOUCH.length);
            if (code == 0x03) {
                mPairedWithPhone = false;
            }
            return FUNCTION_RETURN;
        }
        if (v.length == 4 && code == 0x02) {
            mPairedWithPhone = false;
            mRadio.postDelayed(this::dropLink, 50);
        }
        return null;
    }

    private synchronized byte[] frameOf(UUID characteristic) {
        if (BATTERY.equals(characteristic)) {
            return batteryFrame();
        } else if (FUNCTION_RETURN.equals(characteristic)) {
            return denoiseFrame();
        } else if (VERSION.equals(characteristic)) {
            return versionFrame();
        } else if (FUNCTION_SET.equals(characteristic)) {
            return touchTableFrame();
        }
        return null;
    }

    private void notifyValue(UUID characteristic, byte[] value) {
        List<Link> links;
        synchronized (this) {
            links = new ArrayList<>(mLinks);
        }
        for (Link link : links) {
            link.notifyValue(characteristic, value);
        }
    }

    /** One GATT connection: the app's callback behind a wrapper that plays the remote side. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mAppCallback;
        final Map<UUID, BluetoothGattCharacteristic> mChars = new HashMap<>();
        final Set<UUID> mNotifying = java.util.Collections.synchronizedSet(new HashSet<>());

        Link(BluetoothGatt gatt, BluetoothGattCallback appCallback) {
            mGatt = gatt;
            mAppCallback = appCallback;
        }

        void add(BluetoothGattService service, UUID uuid, int properties, int permissions, boolean cccd) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
            if (cccd) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
            mChars.put(uuid, c);
        }

        /** Keeps every readable characteristic's value equal to the current state. */
        void refresh() {
            for (Map.Entry<UUID, BluetoothGattCharacteristic> e : mChars.entrySet()) {
                byte[] frame = frameOf(e.getKey());
                if (frame != null) {
                    e.getValue().setValue(frame);
                }
            }
        }

        boolean isOpen() {
            return !shadowOf(mGatt).isClosed();
        }

        void notifyValue(UUID uuid, byte[] value) {
            synchronized (BudsStandIn.this) {
                refresh();
            }
            if (!mNotifying.contains(uuid)) {
                return;
            }
            BluetoothGattCharacteristic c = mChars.get(uuid);
            mRadio.post(() -> {
                if (isOpen()) {
                    mAppCallback.onCharacteristicChanged(mGatt, c, value.clone());
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mRadio.post(() -> {
                if (isOpen()) {
                    mAppCallback.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mRadio.post(() -> mAppCallback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value.clone();
            mRadio.post(() -> mAppCallback.onCharacteristicRead(gatt, c, copy, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue() == null ? new byte[0] : c.getValue().clone();
            UUID changed = apply(c.getUuid(), written);
            synchronized (BudsStandIn.this) {
                refresh();
            }
            mRadio.post(() -> mAppCallback.onCharacteristicWrite(gatt, c, status));
            if (changed != null) {
                BudsStandIn.this.notifyValue(changed, frameOf(changed));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mNotifying.add(d.getCharacteristic().getUuid());
            } else {
                mNotifying.remove(d.getCharacteristic().getUuid());
            }
            mRadio.post(() -> mAppCallback.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mRadio.post(() -> mAppCallback.onMtuChanged(gatt, mtu, status));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", value));
    }

    private static int uuidShort(UUID uuid) {
        return (int) (uuid.getMostSignificantBits() >>> 32);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
