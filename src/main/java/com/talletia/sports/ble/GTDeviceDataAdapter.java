/*
 * Singleton front for a BLE device manager. It queues connect requests until initialization
 * succeeds, and its handler callback turns manager feedback messages into status changes,
 * characteristic notifications, MTU updates, scan callbacks and a fan-out of hex-string replies to
 * registered observers. Commands go out as hex strings or byte arrays to fixed transport
 * characteristics, after waiting for any MTU change; plain writes are refused while a file
 * transfer is marked running. A file upload reads a file from the app's files directory in chunks
 * of mMaxBufferCount bytes and advances on reply prefixes in handleFileTransfer. The offset,
 * current buffer and running checksum fields are shared across those steps. mMaxBufferCount is
 * both the chunk size and the test for long-package mode.
 */
package com.talletia.sports.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.livebudsapp.LivebudsApplication;
import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.touchelx.GTDeviceConstants;
import com.talletia.sports.ble.touchelx.ReplyDataParser;
import com.talletia.sports.utils.taskscheduler.TaskScheduler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class GTDeviceDataAdapter {
    private static final String TAG = GTDeviceDataAdapter.class.getSimpleName();

    private BleDeviceManager mBleDeviceManager;
    /**
     * Set later to MTU minus 3 on an MTU change event, or to the device's mtu_tx_mtu reply. It is
     * also the file chunk size, and it equals 244 exactly when long-package mode is on.
     */
    private int mMaxBufferCount = 20; //初始设置的20字节，会动态修改
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static GTDeviceDataAdapter sGTDeviceDataAdapter;
    private Context mContext;
    /**
     * Long-package mode means mMaxBufferCount == 247 - 3 = 244, the usable payload of this MTU.
     */
    private static final int LONG_PACKAGE_MTU = 247;
    // largest ATT MTU allowed by the Bluetooth Core specification
    private static final int MAX_ATT_MTU = 517;

    /**
     * Set by initialization(); the handler calls it without a null check on the init status
     * messages, so initialization() must run before those arrive.
     */
    private BleDeviceManager.InitCallBack mInitCallBack;
    private boolean mInitSuccessful;
    /**
     * Connect requests made before init succeeded; they run and are cleared on the first result of
     * 0.
     */
    private List<Runnable> mPendingRunnables;

    /**
     * Last callback passed to a scan start; the handler relays scan results to it.
     */
    private ScanCallback mScanCallback;

    @Nullable
    private RandomAccessFile mRandomAccessFile;
    /**
     * File position of the next chunk to send; it grows only when a D102 reply confirms the
     * pending chunk, or is set from a D106 reply.
     */
    private int mOffset = 0;
    private String mFilename;
    private byte[] mBuffer;
    /**
     * Length of the chunk sent but not yet confirmed; it is added to mOffset on a good D102 and
     * cleared on failure or at the end.
     */
    private int mPendingConfirmBufferSize = 0;
    private String mFilePath;
    /**
     * Running sum of signed byte values shared by all checkSum overloads; each call adds to it,
     * and only resetCheckSum sets it back to 0.
     */
    private int mCheckSum;

    private byte[] mMultipleFileBuffer;
    private long mMultipleFileOffset;
    private int mMultipleFileCheckSum;

    /**
     * Told after each MTU change event whether long-package mode is now on; replaced by each
     * changeToLongPkgMode call.
     */
    private ILongPkgModeChangeCallBack mLongPkgMode;

    /**
     * Only getInstance calls this; the manager gets the feedback handler, so every device event
     * comes back through initFeedbackHandler's callback.
     */
    private GTDeviceDataAdapter(Context context) {
        mContext = context;
        mPendingRunnables = new ArrayList<>();
        mBleDeviceManager = new BleDeviceManager(mContext, initFeedbackHandler());
    }

    /**
     * Creates the singleton if needed, then starts manager initialization; the result arrives
     * later as a handler message.
     */
    public static void  initLocalBluetoothAdapter() {
        GTDeviceDataAdapter.getInstance().initialization();
    }

    /**
     * These send fixed two-byte commands through write(String), so they return false while a file
     * transfer runs.
     */
    public boolean getSportData() {
        return write("02A0");
    }

    public boolean getWatchTime() {
        return write("0203");
    }

    public boolean setWatchTime() {
        return write("0301");
    }

    /**
     * Starts an MTU check each call but returns the current value at once; any new size arrives
     * later through the handler.
     */
    public int getMaxBufferCount() {
        checkBleMtu();
        return mMaxBufferCount;
    }

    /**
     * Double-checked locking on the class; the instance holds the application context, not an
     * activity.
     */
    public static GTDeviceDataAdapter getInstance() {
        if (sGTDeviceDataAdapter == null) {
            synchronized (GTDeviceDataAdapter.class) {
                if (sGTDeviceDataAdapter == null) {
                    sGTDeviceDataAdapter = new GTDeviceDataAdapter(LivebudsApplication.sAppContext);
                }
            }
        }
        return sGTDeviceDataAdapter;
    }

    /**
     * Installs the init callback before asking the manager to initialize, so the STATUS_INIT_*
     * message always finds it set.
     */
    public void initialization() {
        Logs.d("dyx", "initialization ------");
        mInitCallBack = new BleDeviceManager.InitCallBack() {
            @Override
            public void onFinish(int result) {
                Logs.d("LivebudsApp", "initLocalBluetoothAdapter finished result " + result);
                if (result == 0) {
                    mInitSuccessful = true;
                    // Queued connects run only when the result is 0. On failure they stay in the
                    // list; once run they are dropped, so a later init does not repeat them.
                    mPendingRunnables.forEach(new Consumer<Runnable>() {
                        @Override
                        public void accept(Runnable runnable) {
                            runnable.run();
                        }
                    });
                    mPendingRunnables.clear();
                }
            }
        };
        mBleDeviceManager.initialization();
    }

    /**
     * All manager events arrive here as Messages on the handler's thread; returning true marks
     * each message handled.
     */
    private FeedbackHandler initFeedbackHandler() {
        return FeedbackHandler.getInstance(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                // msg.what is an ordinal into WHAT, so it must match that enum's order; a value
                // outside its range throws.
                FeedbackHandler.WHAT what = FeedbackHandler.WHAT.values()[msg.what];
                // The address defaults to "", and an empty address skips the generic status
                // update.
                String address = msg.getData().getString("bt_address", "");
                if (!TextUtils.isEmpty(address)) {
                    DeviceStatusController.get().changeBtStatus(address, what);
                }

                Logs.i(TAG, "msg.what = " + what.name());
                switch (what) {
                    case STATUS_INIT_SUCCESSFUL:
                        mInitCallBack.onFinish(0);
                        break;
                    case STATUS_INIT_FAILED:
                        mInitCallBack.onFinish(-1);
                        break;
                    case STATUS_SERVICES_DISCOVERED:
                        //获取到BluetoothGattCharacteristic对象才可以监听对对应的特征值进行监听，
                        //特征值对应的操作，例如读取，写都要在监听回调中，onServicesDiscovered后，再进行
                        mBleDeviceManager.setCharacteristicNotification(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_UUID, true);
                        mBleDeviceManager.setCharacteristicNotification(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_FUNCTION_RETURN_UUID, true);
                        mBleDeviceManager.setCharacteristicNotification(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_VERSION_UUID, true);

                        // Only the battery subscription result decides the state: true marks the
                        // device bound, false marks it disconnected and drops the link; the three
                        // earlier results are ignored.
                        boolean result = mBleDeviceManager.setCharacteristicNotification(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_BATTERY_UUID, true);
                        Logs.d("DYX", "battery characteristic result = " + result);
                        if (result) {
                            DeviceStatusController.get().changeBtStatus(address, FeedbackHandler.WHAT.STATUS_BOUND);
                        } else {
                            DeviceStatusController.get().changeBtStatus(address, FeedbackHandler.WHAT.STATUS_DISCONNECTED);
                            mBleDeviceManager.disconnect(false);
                        }
                        break;
                    case NEW_DATA_AVAILABLE:
                        if (msg.obj instanceof BluetoothGattCharacteristic) {
                            Logs.d(TAG, "new data available ---");
                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;
                            UUID uuid = characteristic.getUuid();
                            final byte[] data = characteristic.getValue();

                            // Null or empty values are dropped without notifying observers.
                            if (data != null && data.length > 0) {
                                print(data, uuid);
                                String content = Util.bytesToHexString(data);
                                Logs.d(TAG, "reply content = " + content);

                                // While a file transfer is flagged, only replies starting with D1
                                // during FOTA reach observers; every other reply, MTU replies
                                // included, is dropped.
                                if (CmdTransmissionController.isFileTransfering()) {
                                    if (content.startsWith("D1") && CmdTransmissionController.isFotaRunning()) {
                                        notifyDataReplied(content);
                                    }
                                    break;
                                }

                                // The MTU reply is applied before observers see it, so they
                                // already read the updated mMaxBufferCount.
                                if (ReplyDataParser.isGetBtMTUCmd(content)) {
                                    onMtuCmdReply(content);
                                }
                                notifyDataReplied(content);
                            }
                        }
                        break;
                    case CHANGE_MTU_SUCCESSFUL:
                    case CHANGE_MTU_FAILED:
                        // Success and failure both clear the changing flag and read the manager's
                        // current MTU; for example 247 gives 244 and long-package mode, and 23
                        // gives 20.
                        CmdTransmissionController.setMtuChanging(false);
                        // 3 bytes of the MTU are taken by the ATT header
                        mMaxBufferCount = mBleDeviceManager.getMTU() - 3;
                        if (mLongPkgMode != null) {
                            mLongPkgMode.onLongPkgModeChanged(isLongPkgMode());
                        }
                        break;
                    case SCAN_RESULT:
                        // arg1 carries the callback type the platform reported with this result.
                        if (mScanCallback != null) {
                            mScanCallback.onScanResult(msg.arg1, (ScanResult) msg.obj);
                        }
                        break;
                    case SCAN_RESULT_LIST:
                        if (mScanCallback != null) {
                            mScanCallback.onBatchScanResults((List) msg.obj);
                        }
                        break;
                    case SCAN_FAILED:
                        mScanCallback.onScanFailed((Integer) msg.obj);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }


    /**
     * Logs the value as spaced hex, e.g. {0x02, (byte) 0xA0} becomes "02 A0 ".
     */
    private void print(final byte[] data, final UUID uuid) {
        final StringBuilder sb = new StringBuilder(data.length);
        for (byte byteChar : data) {
            sb.append(String.format("%02X ", byteChar));
        }

        String content = sb.toString();

        Logs.i(TAG, String.format("Reply from watch : %s -> %s", uuid, content));
    }

    /**
     * Before a successful init the request is stored with its address and run once on the next
     * init result of 0; several queued calls all run, in order.
     */
    public void connect(final String deviceAddress) {
        if (mInitSuccessful) {
            mBleDeviceManager.connect(deviceAddress);
        } else {
            mPendingRunnables.add(new Runnable() {
                @Override
                public void run() {
                    mBleDeviceManager.connect(deviceAddress);
                }
            });
        }
    }

    public void disconnect(boolean isOpenTheLid) {
        mBleDeviceManager.disconnect(isOpenTheLid);
    }

    private boolean writeInner(UUID serviceUuid, UUID characterUuid, byte[] data) {
        return mBleDeviceManager.write(serviceUuid, characterUuid, data);
    }

    private void readInner(UUID serviceUuid, UUID characterUuid) {
        mBleDeviceManager.readCharacteristic(serviceUuid, characterUuid);
    }

    /**
     * Parses the hex text to bytes, then follows the byte-array path, including its file-transfer
     * refusal.
     */
    public boolean write(String cmdHexString) {
        return write(Util.getHexBytes(cmdHexString));
    }

    /**
     * Unlike write(byte[]), this and the next two writers have no file-transfer check; they only
     * wait for an MTU change before writing to their own characteristics.
     */
    public boolean writeDenoise(final byte[] cmdBytes) {
        CmdTransmissionController.waitMtuChanging();
        return writeInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_UUID, cmdBytes);
    }

    public boolean writeFunction(final byte[] cmdBytes) {
        CmdTransmissionController.waitMtuChanging();
        return writeInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_FUNCTION_SET_UUID, cmdBytes);
    }

    public boolean writeEQ(final byte[] cmdBytes) {
        CmdTransmissionController.waitMtuChanging();
        return writeInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_EQ_UUID, cmdBytes);
    }

    public void readVersionAndOtaAddress() {
        readInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_VERSION_UUID);
    }

    public void readBatteryStatus() {
        Logs.d(TAG, "readBatteryStatus() **********");
        readInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_BATTERY_UUID);
    }

    public void readDenoiseGameModeSettings() {
        readInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.READER_CHARACTERISTIC_FUNCTION_RETURN_UUID);
    }

    /**
     * Reads the function-set characteristic, the same one writeFunction writes to.
     */
    public void readFunctionSettings() {
        readInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_FUNCTION_SET_UUID);
    }

    /**
     * Returns false without sending while a file transfer is flagged. Otherwise it waits for any
     * MTU change and returns the manager's write result for the main writer characteristic.
     */
    public boolean write(final byte[] cmdBytes) {
        if (CmdTransmissionController.isFileTransfering()) {
            Log.d(TAG, "isFileTransfering");
            TaskScheduler.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            return false;
        }
        CmdTransmissionController.waitMtuChanging();
        return writeInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_UUID, cmdBytes);
    }

    /**
     * Same target as write(byte[]) but with no file-transfer check, so it sends even while a
     * transfer is flagged.
     */
    public boolean writeFile(final byte[] cmdBytes) {
        CmdTransmissionController.waitMtuChanging();
        return writeInner(GTDeviceConstants.SERVICE_UUID_TRANSPORT, GTDeviceConstants.WRITER_CHARACTERISTIC_UUID, cmdBytes);
    }

    public boolean writeFile(String cmdHexString) {
        return writeFile(Util.getHexBytes(cmdHexString));
    }

    /**
     * Does nothing once mMaxBufferCount is 244.
     */
    public void checkBleMtu() {
        if (!isLongPkgMode()) {
            writeForMtu();
        }
    }

    private void writeForMtu() {
    }

    /**
     * Accepts 1..514, the ATT maximum minus the 3-byte header. A reply of 20 sets mMaxBufferCount
     * to 20 and asks for MTU 247, and the later MTU event sets 244 if granted. A null, zero or
     * larger value leaves the count unchanged.
     */
    private void onMtuCmdReply(String content) {
        Integer mtu = (Integer) ReplyDataParser.parseBtMTU(content).get("mtu_tx_mtu");
        if (mtu == null || mtu <= 0 || mtu > MAX_ATT_MTU - 3) {
            Logs.d("LivebudsApp", "watch reply mtu out of range " + mtu);
            return;
        }
        mMaxBufferCount = mtu;
        Logs.d("LivebudsApp", "watch reply mtu " + mMaxBufferCount);
        if (!isLongPkgMode()) {
            setMaxMTU();
        }
    }

    /**
     * Returns the manager's request result, not the final MTU, which arrives later as
     * CHANGE_MTU_*.
     */
    private boolean setMaxMTU() {
        if (isLongPkgMode()) {
            return true;
        } else {
            return mBleDeviceManager.changeMTU(247);
        }
    }

    public String getDeviceAddress() {
        return mBleDeviceManager.getBtAddress();
    }

    @Nullable
    public String getDeviceName() {
        return mBleDeviceManager.getBtName();
    }

    /**
     * Joins the pieces in order with a 0x33 head; the marker, name and content bytes are
     * byte-reversed before joining. It goes through write(), so it is refused during a file
     * transfer.
     */
    public boolean sendLongBagCommandStart(String name, int ufsCaseSize,
                                           int crc16CcittfalseShortResult, byte[] case_4byte_content_highBits_first) {
        return write(ByteArrayUtil.merge(Arrays.asList(
                Util.getHexBytes("33"), // head
                Util.reverseBytesEndian(Util.getHexBytes("DAADDAAD")),
                Util.getHexBytes("01"),
                Util.intToMin2Bytes(11 + ufsCaseSize),
                Util.reverseBytesEndian(Util.getHexBytes(name)),
                Util.intToMin2Bytes(crc16CcittfalseShortResult),
                Util.reverseBytesEndian(case_4byte_content_highBits_first)
        )));

    }

    /**
     * Frame is the 0x33 head followed by the data in reversed byte order.
     */
    public boolean sendLongBagCommandData(byte[] data) {
        return write(ByteArrayUtil.merge(Arrays.asList(
                Util.getHexBytes("33"), // head
                Util.reverseBytesEndian(data)
        )));

    }

    /**
     * Frame is the 0x33 head, then the reversed index bytes, then the reversed CRC bytes.
     */
    public boolean sendLongBagCommandEnd(byte[] lastOnePageIndex_4byte_maxOne_case4lastOne_highBits_first
            , byte[] crc16CcittfalseShortResult_resultHighBits_reverseOrder) {
        return write(ByteArrayUtil.merge(Arrays.asList(
                Util.getHexBytes("33"), // head
                Util.reverseBytesEndian(lastOnePageIndex_4byte_maxOne_case4lastOne_highBits_first),
                Util.reverseBytesEndian(crc16CcittfalseShortResult_resultHighBits_reverseOrder)
        )));
    }

    // CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF
    public int getCrc16CcittFalseShortResult(byte[] content, int len) {
        // Covers only the first len bytes, so len above content.length throws; the ASCII bytes
        // "123456789" give the well-known check value 0x29B1.
        int crc = 0xFFFF;
        int polynomal = 0x1021;

        for (int i = 0; i < len; i++) {
            // Masking stops a negative byte from sign-extending into the high CRC bits before it
            // is shifted to the top byte.
            int bb = (content[i] & 0xff);
            crc = crc ^ (bb << 8);
            for (int j = 0; j < 8; j++) {

                // Bits are taken from the top: a set bit 15 shifts out and the polynomial is
                // folded in; the 0xFFFF mask keeps the register at 16 bits.
                if ((crc & 0x8000) != 0) {
                    crc = ((crc << 1) & 0xFFFF) ^ polynomal;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }

            }
        }

        return crc & 0xFFFF;
    }

    /**
     * Sends D101, one hex byte for dual, then the size as four hex bytes.
     */
    public boolean fileTransferStepOne(int dual, long fileSizeInDecimal) {
        return write("D101" + Util.oneByteIntToHexString(dual) + Util.fourByteIntToHexString(fileSizeInDecimal));
    }

    public boolean fileTransferStepTwo(int dual) {
        return write("D105" + Util.oneByteIntToHexString(dual));
    }

    /**
     * Sends D102, the offset as bytes, then the chunk; every caller here passes 0 as the offset.
     */
    public boolean fileTransferStepThree(int offset, byte[] buffer) {

        return write(ByteArrayUtil.merge(Arrays.asList(
                Util.getHexBytes("D102")
                , ByteUtil.int2Bytes(offset)
                , buffer)));
    }

    /**
     * Sends D103, the checksum as four hex bytes, then the MD5 text as given.
     */
    public boolean fileTransferStepFour(int checkSum, String md5) {
        return write("D103" + Util.fourByteIntToHexString(checkSum) + md5);
    }

    /**
     * Drives the upload from device replies keyed by their first four characters; it ignores
     * everything unless initFileTransfer has opened a file.
     */
    public void handleFileTransfer(String content) {
        if (mRandomAccessFile == null) return;
        if (content == null || content.length() < 4) return;
        String prefix = content.substring(0, 4);

        Logs.d(TAG, "handleFileTransfer cmdAndKey = " + prefix);
        switch (prefix) {
            case "D101":
                // D101 answered: ask for step two with dual 1.
                fileTransferStepTwo(1);
                break;
            case "D104":
                // Sends the chunk at the current mOffset, often 0 on a fresh upload.
                mBuffer = getNextBuffer(mOffset);
                if (mBuffer != null) {
                    mPendingConfirmBufferSize = mBuffer.length;
                    fileTransferStepThree(0, mBuffer);
                }
                break;
            case "D105":
                // A nonzero mOffset means a resume: the checksum is rebuilt from the file and the
                // offset and sum are sent as D104. At 0 the first chunk goes out directly.
                if (mOffset != 0) {
                    int checkSum = checkSum(mOffset);
                    setSingleFileOffset(mOffset, checkSum);
                } else {
                    mBuffer = getNextBuffer(mOffset);
                    if (mBuffer != null) {
                        mPendingConfirmBufferSize = mBuffer.length;
                        fileTransferStepThree(0, mBuffer);
                    }
                }
                break;
            case "D102": {
                //check code 0 check sum,is the same
                int report = checkCodeCheckSumAndOffset(content);
                if (report != 0) {
                    // A rejected chunk is not counted; the D106 query that follows gets a reply
                    // that resumes from the device's offset.
                    mPendingConfirmBufferSize = 0;
                    //重新发送
                    getTargetSingleFileOffset();
                } else {
                    mOffset += mPendingConfirmBufferSize;
                    mCheckSum = checkSum(mBuffer);
                    mBuffer = getNextBuffer(mOffset);
                    if (mBuffer != null) {
                        mPendingConfirmBufferSize = mBuffer.length;
                        fileTransferStepThree(0, mBuffer);
                    } else {
                        mPendingConfirmBufferSize = 0;
                        String md5 = MD5.calculateFileMD5Digest(mFilePath);
                        fileTransferStepFour(mCheckSum, md5);
                    }
                }

                break;
            }
            case "D103": {
                // Tokens are split on spaces, and token 2 holds the result code, which is only
                // logged; the file is closed whatever it is.
                String[] s = content.split(" ");
                if (s.length > 2) {
                    int result = Util.hexString2Decimal(s[2]);
                    Logs.i(TAG, "result = " + result);
                }
                endFileTransfer();
                break;
            }
            case "D106": {
                String[] str = content.split(" ");
                if (str.length < 4) {
                    break;
                }
                // Token 2 is the position to resume from, and a negative value is ignored; token 3
                // is parsed but its value unused.
                int offset = Util.hexString2Decimal(str[2]);
                if (offset < 0) {
                    break;
                }
                mOffset = offset;
                Util.hexString2Decimal(str[3]);

                // Resends from the device's position; with no data there, the upload finishes with
                // D103.
                mBuffer = getNextBuffer(mOffset);
                if (mBuffer != null) {
                    mPendingConfirmBufferSize = mBuffer.length;
                    fileTransferStepThree(0, mBuffer);
                } else {
                    mPendingConfirmBufferSize = 0;
                    mCheckSum = checkSum(mBuffer);
                    String md5 = MD5.calculateFileMD5Digest(mFilePath);
                    fileTransferStepFour(mCheckSum, md5);
                }
                break;
            }
            case "D107":
                break;
            default:
                break;
        }

    }

    /**
     * Opens the file read-only in the app files directory and returns its length. On an
     * IOException it returns 0, and an earlier handle stays in mRandomAccessFile.
     */
    private long initFileTransfer(String fileName) {
        File file;
        try {
            file = new File(mContext.getFilesDir(), fileName);
            mFilename = fileName;
            mFilePath = file.getPath();
            mRandomAccessFile = new RandomAccessFile(new File(mContext.getFilesDir(), fileName), "r");
            return file.length();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Reads up to mMaxBufferCount bytes at offset. With a 500-byte file and 244-byte chunks,
     * offsets 0 and 244 give 244 bytes, 488 gives a 12-byte copy, and 500 gives null, as does an
     * IOException.
     */
    private byte[] getNextBuffer(int offset) {
        try {
            byte[] bytes = new byte[mMaxBufferCount];
            // offset is a position in the file, not in the buffer
            mRandomAccessFile.seek(offset);
            int size = mRandomAccessFile.read(bytes, 0, mMaxBufferCount);
            if (size == -1) {
                return null;
            } else if (size > 0 && size < mMaxBufferCount) {
                byte[] lastBytes = new byte[size];
                System.arraycopy(bytes, 0, lastBytes, 0, size);
                return lastBytes;
            }
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The field is cleared only after close succeeds; if close throws, it keeps the old handle.
     */
    private void endFileTransfer() {
        try {
            if (mRandomAccessFile != null) {
                mRandomAccessFile.close();
            }
            mRandomAccessFile = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
        File data to watch(downStream)
     */
    public boolean setMultipleFileTotalSizeAndOffset(long fileTotalSize, long offset) {
        // Sends D107 with the total size and the offset, four hex bytes each.
        return write("D107" + Util.fourByteIntToHexString(fileTotalSize) + Util.fourByteIntToHexString(offset));
    }

    public boolean getTargetSingleFileOffset() {
        // Asks the device for the offset it holds; the D106 reply is handled in
        // handleFileTransfer.
        return write("D106");
    }

    public boolean setSingleFileOffset(int offset, int checkSum) {
        // Sends D104 with the offset and checksum, four hex bytes each.
        return write("D104" + Util.fourByteIntToHexString(offset) + Util.fourByteIntToHexString(checkSum));
    }

    /**
     * Returns 0 only when code 0 comes with a checksum matching the first offset bytes of mBuffer.
     * Too few tokens, or an offset outside 0..mBuffer.length, gives -1, and a nonzero device code
     * is passed back. The comparison goes through checkSum(byte[], int), so it also adds to
     * mCheckSum.
     */
    private int checkCodeCheckSumAndOffset(String content) {
        String[] array = content.split(" ");
        if (array.length < 3) {
            return -1;
        }
        int code = Util.hexString2Decimal(array[2]);
        if (code == 0) {//数据接收成功
            if (array.length < 11) {
                return -1;
            }
            int checkSum = Util.hexString2Decimal(array[3] + array[4] + array[5] + array[6]);
            int offset = Util.hexString2Decimal(array[7] + array[8] + array[9] + array[10]);
            if (mBuffer == null || offset < 0 || offset > mBuffer.length) {
                return -1;
            }

            if (checkSum == checkSum(mBuffer, offset)) {
                return code;
            } else {
                return -1;
            }
        }
        return code;
    }

    private String ByteArrayToDataString(byte[] arr) {
        return arr != null ? Arrays.toString(arr) : null;
    }

    /**
     * Adds each signed byte to mCheckSum and returns the total: 10 plus {1, -1, 5} gives 15. Null
     * leaves it unchanged.
     */
    public int checkSum(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                mCheckSum += data[i];
            }
        }
        return mCheckSum;
    }

    //可能已经递增了，该mCheckSum初始位置可能不一样,Todo mCheckSum maybe accumulated previous .
    public int checkSum(byte[] data, int length) {
        // Throws if length exceeds data.length, or if data is null and length is above 0.
        for (int i = 0; i < length; i++) {
            mCheckSum += data[i];
        }
        return mCheckSum;
    }

    /**
     * Reopens the file through initFileTransfer, reads a chunk at file position offset, and adds
     * min(offset, chunk length) of its bytes. If offset is not below the file size, the sum is
     * unchanged.
     */
    public int checkSum(int offset) {
        long fileSize = initFileTransfer(mFilename);
        if (offset < fileSize) {
            byte[] buffer = getNextBuffer(offset);
            if (buffer != null) {
                int count = Math.min(offset, buffer.length);
                for (int i = 0; i < count; i++) {
                    mCheckSum += buffer[i];
                }
            }
        }
        return mCheckSum;
    }

    private void resetCheckSum() {
        mCheckSum = 0;
    }

    /**
     * Adds cmd, the four address bytes, the two length bytes and length data bytes as a short,
     * then returns the two's complement low byte. cmd 1, address 0 and length 0 give 0xFF, so the
     * sum plus the result is 0 mod 256. Data shorter than length throws.
     */
    private byte Checksum(short cmd, int startAddress, short length, byte[] pData) {
        int checkSum = 0;

        checkSum = (short) (checkSum + cmd);

        checkSum = (short) (checkSum + (startAddress & 0x000000FF)
                + ((startAddress >> 8) & 0x000000FF) + ((startAddress >> 16) & 0x000000FF) + ((startAddress >> 24) & 0x000000FF));

        checkSum = (short) (checkSum + (length & 0x00FF) + ((length >> 8) & 0x00FF));//两个字节，
        if (length > 0 && pData != null) {
            for (short i = 0; i < length; i++) {
                checkSum = (short) (checkSum + pData[i]);
            }
        }
        return (byte) (0xFF & (~checkSum + 1));
    }

    /**
     * The parameter shadows the class name, so the manager field is read from the argument while
     * the lock is still on the class. After this, getInstance builds a new instance that needs
     * initialization() again.
     */
    public static void cleanup(GTDeviceDataAdapter GTDeviceDataAdapter) {
        FeedbackHandler.stop();
        FeedbackHandler.cleanup();
        BleDeviceManager.cleanup(GTDeviceDataAdapter.mBleDeviceManager);
        synchronized (GTDeviceDataAdapter.class) {
            sGTDeviceDataAdapter = null;
        }
    }

    /**
     * Matches only advertisements carrying the service UUID and reports every match; the callback
     * replaces any earlier one and gets results through the handler.
     */
    public void startBleScanner(ScanCallback callback) {
        Logs.d("dyx", "GTDeviceDataAdapter startBleScanner -----");
        mScanCallback = callback;

        ScanFilter scanfilter = new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(GTDeviceConstants.SERVICE_UUID.toString()))
                .build();

        ScanSettings scansetting = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        mBleDeviceManager.startBleScanner(Arrays.asList(scanfilter), scansetting);
    }

    /**
     * Replaces the scan callback like startBleScanner; the scan starts with a null filter list and
     * the all-matches setting.
     */
    public void startOtaScanner(ScanCallback callback) {
        Log.d(TAG, "startOtaScanner >---->");
        mScanCallback = callback;
        ScanFilter scanfilter = new ScanFilter.Builder().setDeviceName("OTA_").build();
        ScanSettings scansetting = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build();
        mBleDeviceManager.startBleScanner(null, scansetting);
    }

    public void stopBleScanner() {
        mBleDeviceManager.stopBleScanner();
    }

    /**
     * Called from the MTU change events with whether mMaxBufferCount is now 244.
     */
    public interface ILongPkgModeChangeCallBack {
        void onLongPkgModeChanged(boolean longPkgMode);
    }

    public boolean isLongPkgCommand(String fullCmd) {
        // Case-sensitive prefix check on the uppercase hex text of a full command.
        return fullCmd.startsWith("33DAADDAAD");
    }

    public boolean isLongPkgMode() {
        // True only for 244; any other count, 20 or 514 among them, is short-package mode.
        return mMaxBufferCount == LONG_PACKAGE_MTU - 3;
    }

    public void changeToLongPkgMode(ILongPkgModeChangeCallBack changeModeCallBack) {
        // The callback fires later from the MTU events, not here; if the mode is already long, no
        // check starts.
        mLongPkgMode = changeModeCallBack;
        checkBleMtu();//如果此处changeModeCallBack 为空，当切换成长包模式就走不回调了
    }

    /**
     * Holds the list lock while calling observers in registration order. An observer that adds or
     * removes on the same thread gets the reentrant lock and then breaks the iteration with
     * ConcurrentModificationException.
     */
    public void notifyDataReplied(final String data) {
        synchronized (mReplyDataObservers) {
            for (AbstractGTDataObserver replyDataObserver : mReplyDataObservers) {
                replyDataObserver.onData(data);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the list exists before any handler
     * message.
     */
    private List<AbstractGTDataObserver> mReplyDataObservers = new ArrayList<>();

    public void addGtDataObserver(AbstractGTDataObserver observer) {
        synchronized (mReplyDataObservers) {
            // An observer equal to one already listed is ignored, so none is notified twice per
            // reply.
            if (!mReplyDataObservers.contains(observer)) {
                mReplyDataObservers.add(observer);
            }
        }
    }

    public void removeGtDataObserver(AbstractGTDataObserver observer) {
        synchronized (mReplyDataObservers) {
            mReplyDataObservers.remove(observer);
        }
    }
}
