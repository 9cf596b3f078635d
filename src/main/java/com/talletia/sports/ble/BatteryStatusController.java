/*
 * Parses a battery report string into charging flags and levels for the left earbud, right earbud
 * and box, then posts them as a string map to the current watch through WatchManager. The input is
 * read as three two-character slices in the order left, right, box. Each slice is wrapped in a
 * one-byte ByteData and split with byteToBits(): the first bit is taken as the charging flag and
 * the other seven as the level.
 */
package com.talletia.sports.ble;

import android.text.TextUtils;

import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 电量和状态处理类
 */
public class BatteryStatusController {
    private static final String BOX_BATTERY_STATUS = "box_battery_status";//盒子充电状态
    private static final String RIGHT_BATTERY_STATUS = "right_battery_status";//右耳充电状态
    private static final String LEFT_BATTERY_STATUS = "left_battery_status";//左耳充电状态
    private static final String BOX_BATTERY = "box_battery";//盒子电量
    private static final String RIGHT_BATTERY = "right_battery";//右耳电量
    private static final String LEFT_BATTERY = "left_battery";//左耳电量

    public static void readBatteryFromCharacteristic(String str) {
        // Empty or null input is ignored, but a string shorter than six characters throws
        // StringIndexOutOfBoundsException at the substring calls below.
        if (TextUtils.isEmpty(str)) return;
        //截取左耳
        ByteData leftEarData = new ByteData(1).setData(str.substring(0, 2));
        //截取右耳
        ByteData rightEarData = new ByteData(1).setData(str.substring(2, 4));
        //截取盒子
        ByteData boxEarData = new ByteData(1).setData(str.substring(4, 6));


        Map<String, String> map = new HashMap<>();

        // 第1位 盒子充电状态
        String tempBoxBatteryStatus = boxEarData.byteToBits().substring(0, 1);
        // 第2-8位 盒子电池电量
        String tempBoxBattery = "0" + boxEarData.byteToBits().substring(1, 8);
        // The leading "0" replaces the status bit, so the level is always 0 to 127; for bits
        // 10110010 the status is "1" and 00110010 parses to 50.
        tempBoxBattery = String.valueOf(Integer.parseInt(tempBoxBattery, 2));

        // 第1位 左耳机充电状态
        String tempLeftEarBatteryStatus = leftEarData.byteToBits().substring(0, 1);
        // 第2-8位 左耳机电池电量
        String tempLeftEarBattery = "0" + leftEarData.byteToBits().substring(1, 8);
        tempLeftEarBattery = String.valueOf(Integer.parseInt(tempLeftEarBattery, 2));

        // 第1位 右耳机充电状态
        String tempRightEarBatteryStatus = rightEarData.byteToBits().substring(0, 1);
        // 第2-8位 右耳机电池电量
        String tempRightEarBattery = "0" + rightEarData.byteToBits().substring(1, 8);
        tempRightEarBattery = String.valueOf(Integer.parseInt(tempRightEarBattery, 2));


        map.put(BOX_BATTERY_STATUS, tempBoxBatteryStatus);
        map.put(RIGHT_BATTERY_STATUS, tempRightEarBatteryStatus);
        map.put(LEFT_BATTERY_STATUS, tempLeftEarBatteryStatus);

        map.put(BOX_BATTERY, tempBoxBattery);
        map.put(RIGHT_BATTERY, tempRightEarBattery);
        map.put(LEFT_BATTERY, tempLeftEarBattery);


        WatchManager.get().getCurWatch().postBatteryAndStatusValue(map);
    }

}
