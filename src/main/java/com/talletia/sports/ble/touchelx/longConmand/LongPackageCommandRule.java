/*
 * Turns a function id, a sequence number and a list of value bytes into one or more framed byte
 * arrays and writes them to the device through GTDeviceDataAdapter. Callers set the function id
 * and sequence, then call setValueData, which stores the value bytes and derives the length and
 * CRC fields from them, and finally call sendLongPackageCommand. Sending first switches the
 * adapter into long-package mode if needed, then splits the value to fit the adapter's buffer size
 * and writes each frame in turn. The field ByteData objects are instance state shared by the frame
 * builders, so mValueData is reassigned before each frame is built.
 */
package com.talletia.sports.ble.touchelx.longConmand;

import android.util.Log;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.GTDeviceDataAdapter;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

import java.util.ArrayList;
import java.util.List;

public class LongPackageCommandRule {
    protected static final int CMD_COUNT = 1;
    protected static final int FIXED_POSITION_COUNT = 4;
    protected static final int VERSION_COUNT = 1;
    protected static final int LENGTH_COUNT = 2;
    protected static final int FUNCTION_ID_COUNT = 2;
    protected static final int SEQ_COUNT = 2;
    protected static final int CRC_COUNT = 2;
    protected static final ByteData CMD_BYTE_DATA = new ByteData(CMD_COUNT).setData("33");
    protected static final ByteData FIXED_POSITION_DATA = new ByteData(FIXED_POSITION_COUNT).setData("ADDAADDA");
    protected static final ByteData VERSION_DATA = new ByteData(VERSION_COUNT).setData("01");
    /**
     * Bytes that come before the value in a whole frame: 1 + 4 + 1 + 2 + 2 + 2 = 12.
     */
    private static int sHeadByteCount = CMD_COUNT + FIXED_POSITION_COUNT + VERSION_COUNT + LENGTH_COUNT
            + FUNCTION_ID_COUNT + SEQ_COUNT;
    /**
     * Size of a frame with no value bytes, measured once for the whole class by the first
     * constructor call while mValueData is still empty; with the counts above that is the 12
     * header bytes plus 2 CRC bytes. getAllToBleCommand subtracts it from the buffer size to get
     * the room left for value bytes in each frame.
     */
    private static Integer sWholeComWithoutDataLength;
    private ByteData mLengthData = new ByteData(LENGTH_COUNT);
    private ByteData mFunctionIdData = new ByteData(FUNCTION_ID_COUNT);
    private ByteData mSeqData = new ByteData(SEQ_COUNT);
    private ByteData mValueData = ByteData.EMPTY;
    private ByteData mCrcData = new ByteData(CRC_COUNT);
    private LongCommandDataValue mLongCommandDataValue;

    public static int getsHeadByteCount() {
        return sHeadByteCount;
    }

    public LongPackageCommandRule() {
        if (sWholeComWithoutDataLength == null) {
            // Only the field sizes matter for this measurement, since function id, sequence and
            // value are still unset at this point.
            sWholeComWithoutDataLength = createWholeCommand().length;
        }
    }

    /**
     * 设置functionId
     *
     * @param functionId functionId参数需要输入2字节数据的十六进制字符串
     */
    public void setFunctionId(String functionId) {
        mFunctionIdData.setData(functionId);
    }

    /**
     * 设置sequencies
     */
    public void setSeqData(int sequence) {
        mSeqData.setData(sequence);
    }

    /**
     * 给valueData进行赋值对象为ByteData的一个list
     */
    public void setValueData(List<ByteData> dataList) {
        // The length must be set before the CRC, because the CRC input includes the length field;
        // setValueData must also run before sending, since getAllToBleCommand reads
        // mLongCommandDataValue.
        mLongCommandDataValue = new LongCommandDataValue(dataList);
        calculateLength();
        calculateCRC();
    }

    /**
     * 计算crc值
     */
    private void calculateCRC() {
        byte[] byteArray = getCrcInputArray();
        mCrcData.setData(Util.getCrc16CcittFalseShortResult(byteArray, byteArray.length));
    }

    /**
     * 获得crc计算的输入值
     */
    private byte[] getCrcInputArray() {
        // The CRC covers everything from the fixed marker through the value bytes, leaving out the
        // leading command byte and the CRC itself.
        return new ByteDataList.Builder()
                .add(FIXED_POSITION_DATA)
                .add(VERSION_DATA)
                .add(mLengthData)
                .add(mFunctionIdData)
                .add(mSeqData)
                .addAll(mLongCommandDataValue.mByteDataList)
                .build().getArray();
    }

    private void calculateLength() {
        // The length counts the marker, version, length, function id and sequence fields (4 + 1 +
        // 2 + 2 + 2 = 11) plus the value bytes, but not the command byte or the CRC; for 20 value
        // bytes it is 31.
        mLengthData.setData(FIXED_POSITION_DATA.getByteCount() + VERSION_DATA.getByteCount() + mLengthData.getByteCount() + mFunctionIdData.getByteCount()
                + mSeqData.getByteCount() + mLongCommandDataValue.getByteCount());
    }

    private List<byte[]> getAllToBleCommand(int maxBufferCount) {
        List<byte[]> result = new ArrayList<>();
        ByteDataList mByteArray = mLongCommandDataValue.mByteArray;
        // Each frame may hold at most maxBufferCount minus the empty-frame size in value bytes;
        // with a buffer of 20 that is 20 - 14 = 6, so if 15 value bytes split as 6, 6 and 3, three
        // frames are built.
        List<byte[]> splitResult = mByteArray.splitByteArray(maxBufferCount - sWholeComWithoutDataLength);
        int size = splitResult.size();
        // A single piece fits in one frame carrying the header, all value bytes and the CRC; with
        // no pieces the list stays empty and nothing is written.
        if (size == 1) {
            mValueData = new ByteData(mByteArray.getSize()).setData(mByteArray.getArray());
            result.add(createWholeCommand());
        } else if (size > 1) {
            mValueData = new ByteData(splitResult.get(0).length).setData(splitResult.get(0));
            result.add(createFirstCommand());
            for (int i = 1; i < size - 1; i++) {
                mValueData = new ByteData(splitResult.get(i).length).setData(splitResult.get(i));
                result.add(createDataCommand());
            }
            mValueData = new ByteData(splitResult.get(size - 1).length).setData(splitResult.get(size - 1));
            result.add(createLastCommand());
        }
        return result;
    }

    public void sendLongPackageCommand(@Nullable CallBack callBack) {
        GTDeviceDataAdapter dataAdapter = GTDeviceDataAdapter.getInstance();
        // When the adapter is not yet in long-package mode, the frames are sent only from the
        // mode-change callback, and they are sent even if the switch failed; that case is only
        // logged.
        if (!dataAdapter.isLongPkgMode()) {
            dataAdapter.changeToLongPkgMode(new GTDeviceDataAdapter.ILongPkgModeChangeCallBack() {
                @Override
                public void onLongPkgModeChanged(boolean isLongPkgMode) {
                    sendAllCommand(dataAdapter, callBack);
                    if (!isLongPkgMode) {
                        Logs.e("LivebudsApp", "msg send, but mtu not in long pkg mode");
                    }
                }
            });
        } else {
            sendAllCommand(dataAdapter, callBack);
        }
    }

    private void sendAllCommand(GTDeviceDataAdapter dataAdapter, CallBack callBack) {
        // A one-element array lets the lambda record a failure. Every frame is still written after
        // a failed write, and the callback learns only whether all writes succeeded; an empty
        // frame list reports success.
        boolean[] writeResult = {true};
        getAllToBleCommand(dataAdapter.getMaxBufferCount()).
                forEach(bytes -> {
                    if (!dataAdapter.write(bytes)) {
                        writeResult[0] = false;
                    }
                });
        if (callBack != null) {
            if (writeResult[0]) {
                callBack.onSuccess();
            } else {
                callBack.onFail();
                Log.d("LivebudsApp", "send fail");
            }
        }
    }

    /**
     * Builds a full single frame: command byte, header fields, the current mValueData and the CRC.
     * The constructor also uses it to measure the empty-frame size.
     */
    private byte[] createWholeCommand() {
        return new ByteDataList.Builder()
                .add(CMD_BYTE_DATA)
                .add(FIXED_POSITION_DATA)
                .add(VERSION_DATA)
                .add(mLengthData)
                .add(mFunctionIdData)
                .add(mSeqData)
                .add(mValueData)
                .add(mCrcData)
                .build().getArray();
    }

    private byte[] createFirstCommand() {
        return new ByteDataList.Builder()
                .add(CMD_BYTE_DATA)
                .add(FIXED_POSITION_DATA)
                .add(VERSION_DATA)
                .add(mLengthData)
                .add(mFunctionIdData)
                .add(mSeqData)
                .add(mValueData)
                .build().getArray();
    }

    private byte[] createDataCommand() {
        return new ByteDataList.Builder()
                .add(CMD_BYTE_DATA)
                .add(mValueData)
                .build().getArray();
    }

    private byte[] createLastCommand() {
        return new ByteDataList.Builder()
                .add(CMD_BYTE_DATA)
                .add(mValueData)
                .add(mCrcData)
                .build().getArray();
    }

    /**
     * Keeps the caller's ByteData list for the CRC input, and a joined ByteDataList of the same
     * bytes for splitting and counting.
     */
    private static class LongCommandDataValue {
        List<ByteData> mByteDataList;
        ByteDataList mByteArray;

        LongCommandDataValue(List<ByteData> dataList) {
            mByteDataList = dataList;
            mByteArray = new ByteDataList.Builder()
                    .addAll(dataList)
                    .build();
        }

        List<ByteData> getDataList() {
            return mByteDataList;
        }

        int getByteCount() {
            return mByteArray.getSize();
        }
    }

    public interface CallBack {
        void onSuccess();

        void onFail();
    }
}
