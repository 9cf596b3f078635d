/*
 * Builds a detection-mode command as nine single bytes: the fixed CMD and KEY bytes, followed by
 * the seven constructor values in their parameter order. The constructor checks each value against
 * its allowed set or range. A rejected value is only logged and its byte is left unset, so
 * construction never fails. createCommand then joins the bytes in a fixed order.
 */
package com.talletia.sports.ble.touchelx.shortConmand;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.devices.cmd.BaseCommandData;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;

import java.util.List;

public class HeartBeatDetectionMode extends BaseCommandData {

    private final String TAG = "HeartBeatDetectionMode";
    private static final int VALUE_30 = 0x1e;
    private static final int VALUE_23 = 0X17;
    private static final int VALUE_20 = 0X14;
    private static final int VALUE_10 = 0XA;
    private static final int VALUE_5 = 0X5;
    private static final int VALUE_59 = 0X3B;
    public static final int MODE_AUTO = 0X88;
    public static final int MODE_MANUAL = 0XAA;
    public static final int MODE_CLOSE = 0X55;
    private static final ByteData CMD = new ByteData(1).setData(0x03);
    private static final ByteData KEY = new ByteData(1).setData(0X25);

    /**
     * Each field holds one byte and is set only when the matching constructor argument passes its
     * check.
     */
    private ByteData mode = new ByteData(1);
    private ByteData hasTimeRange = new ByteData(1);
    private ByteData startHour = new ByteData(1);
    private ByteData startMinute = new ByteData(1);
    private ByteData endHour = new ByteData(1);
    private ByteData endMinute = new ByteData(1);
    private ByteData offsetTime = new ByteData(1);

    /**
     * @param mode         0X88/MODE_AUTO,0XAA/MODE_MANUAL,0X55/MODE_CLOSE
     * @param hasTimeRange 0:24小时;1:限定时间范围
     * @param startHour    0~0X17
     * @param startMinute  0~0X3B
     * @param endHour      0~0X17
     * @param endMinute    0~0X3B
     * @param offsetTime   0X5,0XA,0X14,0X1E
     */
    public HeartBeatDetectionMode(int mode, int hasTimeRange, int startHour, int startMinute,
                                  int endHour, int endMinute, int offsetTime) {
        // Only the three MODE_ constants are accepted; any other value, such as 0, is logged and
        // mode stays unset.
        if (mode == MODE_MANUAL || mode == MODE_CLOSE || mode == MODE_AUTO) {
            this.mode.setData(mode);
        } else {
            Logs.e(TAG, "mode is invalidate mode = " + mode);
        }
        if (hasTimeRange == 0 || hasTimeRange == 1) {
            this.hasTimeRange.setData(hasTimeRange);
        } else {
            Logs.e(TAG, "hasTimeRange is invalidate hasTimeRange = " + hasTimeRange);
        }
        // Hours run from 0 to 23 (VALUE_23) and minutes from 0 to 59 (VALUE_59), both ends
        // included; a value of 24 or -1 is logged and skipped.
        if (startHour < 0 || startHour > VALUE_23) {
            Logs.e(TAG, "startHour out of range startHour = " + startHour);
        } else {
            this.startHour.setData(startHour);
        }
        if (startMinute < 0 || startMinute > VALUE_59) {
            Logs.e(TAG, "startMinute out of range startMinute = " + startMinute);
        } else {
            this.startMinute.setData(startMinute);
        }
        if (endHour < 0 || endHour > VALUE_23) {
            Logs.e(TAG, "endHour out of range endHour = " + endHour);
        } else {
            this.endHour.setData(endHour);
        }
        if (endMinute < 0 || endMinute > VALUE_59) {
            Logs.e(TAG, "endMinute out of range endMinute = " + endMinute);
        } else {
            this.endMinute.setData(endMinute);
        }
        // The offset must equal one of 5, 10, 20 or 30; a value such as 15 is rejected.
        if (offsetTime == VALUE_5 || offsetTime == VALUE_10 || offsetTime == VALUE_20 ||
                offsetTime == VALUE_30) {
            this.offsetTime.setData(offsetTime);
        } else {
            Logs.e(TAG, "offsetTime is invalidate offsetTime = " + offsetTime);
        }

        // A start later than the end is only logged, and the bytes stay set, so a window such as
        // 22:00 to 06:00 is still sent. The check uses the raw arguments even when some of them
        // failed their range checks above.
        if (!endTimeBeforeStartTime(startHour, startMinute, endHour, endMinute)) {
            Logs.d(TAG, "all fields is validate");
        } else {
            Logs.e(TAG, "endTimeBeforeStartTime start = " + startHour + ":" + startMinute
                    + "  end = " + endHour + ":" + endMinute);
        }

    }

    /**
     * Returns true when the start is strictly later than the end, comparing hours first and
     * minutes only when the hours are equal: 10:30 to 10:15 gives true, and 10:15 to 10:15 gives
     * false.
     */
    private boolean endTimeBeforeStartTime(int startHour, int startMinute, int endHour,
                                           int endMinute) {
        boolean result = false;
        if (startHour > endHour) {
            return true;
        } else if (endHour == startHour) {
            if (startMinute > endMinute) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public byte[] createCommand() {
        // The byte order is fixed: CMD, KEY, mode, hasTimeRange, start hour, start minute, end
        // hour, end minute, offset.
        return new ByteDataList.Builder()
                .add(CMD)
                .add(KEY)
                .add(mode)
                .add(hasTimeRange)
                .add(startHour)
                .add(startMinute)
                .add(endHour)
                .add(endMinute)
                .add(offsetTime)
                .build().getArray();
    }

    @Override
    public List<byte[]> getAllToBleCommand() {
        return null;
    }
}
