/*
 * Defines the fixed values used to talk to the GT device over Bluetooth LE. These are the service
 * and characteristic UUIDs, the short and long command and reply codes written as hex strings, the
 * file-transfer step codes and the sport-type numbers. Related codes are often one base code with
 * a byte appended, so they share a prefix. The only mutable state is the public sport-type map and
 * lists, which start empty and are shared by every user of the class.
 */
package com.talletia.sports.ble.touchelx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * define the constants of send data to GT device
 */
public class GTDeviceConstants {

    /**
     * Each UUID places a short value inside the Bluetooth base UUID
     * (-0000-1000-8000-00805F9B34FB), so only the first group differs between them; by name they
     * split into services, characteristics to write and characteristics to read.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000FEE8-0000-1000-8000-00805F9B34FB");
    public final static UUID SERVICE_UUID_TRANSPORT = UUID.fromString("0000A001-0000-1000-8000-00805F9B34FB");
    public final static UUID WRITER_CHARACTERISTIC_UUID = UUID.fromString("00001001-0000-1000-8000-00805F9B34FB");
    public final static UUID WRITER_CHARACTERISTIC_FUNCTION_SET_UUID = UUID.fromString("0000000D-0000-1000-8000-00805F9B34FB");
    public final static UUID WRITER_CHARACTERISTIC_EQ_UUID = UUID.fromString("0000000B-0000-1000-8000-00805F9B34FB");
    public static final UUID READER_CHARACTERISTIC_FUNCTION_RETURN_UUID = UUID.fromString("00001002-0000-1000-8000-00805F9B34FB");
    public final static UUID READER_CHARACTERISTIC_VERSION_UUID = UUID.fromString("00000007-0000-1000-8000-00805F9B34FB");
    public final static UUID READER_CHARACTERISTIC_BATTERY_UUID = UUID.fromString("00000008-0000-1000-8000-00805F9B34FB");


    /**
     * Command codes are hex strings with two characters per byte, so "0501" stands for the bytes
     * 0x05 and 0x01.
     */
    public static final String CMD_REMINDER_INCOME_CALL = "0501";
    public static final String CMD_REMINDER_INCOME_MESSAGE = "0503";
    public static final String CMD_CONTROL_PHONE = "0701";

    public static final String CMD_SET_TIME = "0301";
    public static final String CMD_SET_SPORT_GOAL = "0303";
    public static final String CMD_SET_LEFT_RIGHT_HAND_WEAR = "0322";
    public static final String CMD_REPLY_SYNC_TODAY_HEART_RATE_DATA_END = "08EE";
    public static final String CMD_GET_SPORT_HEALTHY_DATA = "02A0";
    public static final String CMD_SET_ALARM_CLOCK = "0302";
    public static final String CMD_SET_WRIST_LIFT_AND_SCREEN_ON_PARAMETERS = "0328";
    public static final String CMD_REMINDER_CALL_STATUS_CHANGED = "0502";
    public static final String CMD_SET_CAMERA_SWITCH = "032F";
    /**
     * enter or exit camera page
     */
    public static final String CMD_ENTER_EXIT_CAMERA_PAGE_STATUS = "0602";

    /**
     * Built as a compile-time concatenation: "032F" + "00" gives "032F00", the camera-switch code
     * plus one argument byte, with CLOSE ending in 00 and OPEN in 01.
     */
    public static final String CMD_SET_CAMERA_SWITCH_CLOSE = CMD_SET_CAMERA_SWITCH + "00";
    public static final String CMD_SET_CAMERA_SWITCH_OPEN = CMD_SET_CAMERA_SWITCH + "01";

    public static final String CMD_SET_MUSIC_SWITCH = "032A";
    public static final String CMD_SET_WEATHER_SWITCH = "032D";
    /**
     * The stop code is "0805" + "02"; the matching start code, "0805" + "01", is declared further
     * down as CMD_SYNC_HISTORY_STEP_DATA_START.
     */
    public static final String CMD_SYNC_HISTORY_STEP_DATA_STOP = "080502";
    public static final String CMD_SYNC_HISTORY_STEP_DATA = "0805";
    public static final String CMD_SET_CLOCK_FACE = "0312";
    //user current position city, city's weather
    public static final String CMD_SYNC_CURRENT_CITY = "0A02";
    //weather today, current temperature
    public static final String CMD_SYNC_WEATHER_DATA = "0A01";

    public static final String CMD_SET_UNIT = "0311";
    public static final String CMD_SET_PERSONAL_INFO_DATA = "0310";
    public static final String CMD_GET_DEVICE_INFO = "0201";
    public static final String CMD_GET_FUNCTION_SET = "0202";
    public static final String CMD_GET_TIME = "0203";
    public static final String CMD_GET_BT_ADDRESS = "0204";
    public static final String CMD_GET_BATTERY_LEVEL = "0205";
    public static final String CMD_GET_DEVICE_SN = "0206";
    public static final String CMD_GET_EXTENDED_FUNCTION_SET = "0207";
    public static final String CMD_GET_VERSION = "0211";
    public static final String CMD_GET_DEVICE_MODEL = "02A1";

    public static final String CMD_UNBIND = "0B02";
    /**
     * The three replies below share the "0B01" prefix with CMD_BIND and differ only in their last
     * byte, 00, 01 or 02, so a reply must be compared as a whole string to tell them apart.
     */
    public static final String CMD_BIND = "0B01F2";
    public static final String RPL_BIND_SUCCESS = "0B0100";
    public static final String RPL_BIND_FAIL = "0B0101";
    public static final String RPL_OTHER_BIND = "0B0102";
    //end
    public static final String CMD_SYNC_HEALTH_DATA_END = "0802";
    //start
    public static final String CMD_SYNC_HEALTH_DATA_START = "0801";

    /**
     * Each sync group pairs a two-byte base code with start and stop codes formed by appending 01
     * or 02, so "0804" becomes "080401" to start and "080402" to stop.
     */
    public static final String CMD_SYNC_TODAY_SLEEP_DATA_STOP = "080402";
    public static final String CMD_SYNC_TODAY_SLEEP_DATA_START = "080401";
    public static final String CMD_SYNC_TODAY_SLEEP_DATA = "0804";

    public static final String CMD_SYNC_TODAY_STEP_DATA_STOP = "080302";
    public static final String CMD_SYNC_TODAY_STEP_DATA_START = "080301";
    public static final String CMD_SYNC_TODAY_STEP_DATA = "0803";

    public static final String CMD_SYNC_HISTORY_STEP_DATA_START = "080501";

    //set start sync history sleep data
    public static final String CMD_SYNC_THISTORY_SLEEP_DATA_START = "080601";
    public static final String CMD_SYNC_THISTORY_SLEEP_DATA_STOP = "080602";

    public static final String CMD_FIND_PHONE = "0702";

    public static final String CMD_SET_DO_NOT_DISTURB_MODE = "0329";
    public static final String CMD_SET_FIND_PHONE = "0326";

    public static final String CMD_SET_GPS = "0333";
    public static final String CMD_GET_GPS_INFO = "02A3";
    public static final String CMD_GET_GPS_STATUS = "02A5";
    public static final String CMD_SET_SEDENTARY_REMINDER = "0320";

    public static final String CMD_SYNC_HISTORY_HEART_RATE_DATA = "0808";

    public static final String CMD_SYNC_TODAY_HEART_RATE_DATA = "0807";

    public static final String CMD_SYNC_SPORT_RECORD = "0904";

    //Heart rate Detection Mode switch. CMD_SET_HEART_RATE_RANGE
    public static final String CMD_SET_HEART_RATE_DETECTION_MODE = "0325";
    /**
     * Same value, "0325", as CMD_SET_HEART_RATE_DETECTION_MODE, so comparing a code against the
     * two cannot tell them apart, and Java rejects both as case labels in one string switch.
     */
    public static final String CMD_SET_HEART_RATE_RANGE = "0325";

    public static final String CMD_GET_SPORT_TIMES = "0907";

    public static final String CMD_WATCH_DATA_CHANGED = "0740";

    public static final String CMD_SET_DRINK_WATER_REMIND = "0360";

    //BT get MTU
    public static final String CMD_GET_BT_MTU = "02F0";
    public static final String CMD_SET_BT_CONNECTION_PARAMETERS = "0335";

    //long packet command. over 20 bytes command
    public static final String CMD_GET_LONG_PACKET_USER_DATA = "02F3";

    /**
     * LCMD_HEADER and LCMD_PROTOCOL_HEADER hold the same byte, "33", which also begins the long
     * command and reply codes such as "330B" and "330E".
     */
    public static final String LCMD_HEADER = "33";
    public static final String LCMD_CONSTANT = "DAADDAAD";
    public static final String LCMD_VERSION = "01";
    public static final String LCMD_REMINDER_INCOME_MESSAGE = "330B";
    public static final String LCMD_SET_MUSIC_INFO = "330A";

    /**
     * Single-byte data types for long-packet syncs; their replies are "33" followed by the same
     * byte, so blood oxygen "01" pairs with LCMD_SYNC_SPO2_REPLY "3301" and GPS "05" with "3305".
     */
    public static final String LCMD_SYNCHRONIZE_BLOOD_OXYGEN = "01";
    public static final String LCMD_SYNCHRONIZE_BLOOD_PRESSURE = "02";
    public static final String LCMD_SYNCHRONIZE_HEART_RATE = "03";
    /**
     * long packet command, used to sync sport health data
     */
    public static final String LCMD_SYNCHRONIZE_SPORTS_HEALTH = "04";
    public static final String LCMD_SYNCHRONIZE_GPS = "05";
    public static final String LCMD_SYNCHRONIZE_SWIMMING = "06";
    public static final String LCMD_SET_ALARM_CLOCK = "330E";
    public static final String LCMD_PROTOCOL_HEADER = "33";


    /**
     * replies of long packet commands
     */
    public static final String LCMD_SYNC_SPO2_REPLY = "3301";
    public static final String LCMD_SYNC_SPORT_HEALTH_DATA = "3304";
    public static final String LCMD_SYNC_GPS_REPLY = "3305";
    public static final String LCMD_SYNC_SWIMMING_REPLY = "3306";

    /**
     * transit file command
     */
    public static final String LCMD_FILE_TRANSFER = "D1";

    /**
     * Each transfer step is "D1" plus one step byte, running from "D101" for start to "D107" for
     * the total file size.
     */
    public static final String LCMD_SET_TRANSFER_START = LCMD_FILE_TRANSFER + "01";
    public static final String LCMD_SET_TRANSFER_DATA = LCMD_FILE_TRANSFER + "02";
    public static final String LCMD_SET_TRANSFER_END = LCMD_FILE_TRANSFER + "03";
    public static final String LCMD_SET_TRANSFER_OFFSET = LCMD_FILE_TRANSFER + "04";
    public static final String LCMD_SET_TRANSFER_PRN = LCMD_FILE_TRANSFER + "05";
    public static final String LCMD_GET_TRANSFER_OFFSET = LCMD_FILE_TRANSFER + "06";
    public static final String LCMD_SET_TRANSFER_TOTAL_FILE_SIZE = LCMD_FILE_TRANSFER + "07";


    /**
     * Sport codes are ints, not hex strings; 0X30 to 0X36 are 48 to 54, while HIKING and the codes
     * after SWIMMING are plain decimal numbers.
     */
    public static final int SPORT_TYPE_OUTDOOR_RUN = 0X30;//outdoor run
    public static final int SPORT_TYPE_INDOOR_RUN = 0X31;//indoor run
    public static final int SPORT_TYPE_OUTDOOR_CYCLING = 0X32;//road bike
    public static final int SPORT_TYPE_HIKING = 4;//hiking
    public static final int SPORT_TYPE_OUTDOOR_WALK = 0X34;//walk
    public static final int SPORT_TYPE_INDOOR_WALK = 0X35;//walk
    public static final int SPORT_TYPE_SWIMMING = 0X36;
    private static final int SPORT_TYPE_SPINNING = 10;
    private static final int SPORT_TYPE_YOGA = 18;
    private static final int SPORT_TYPE_BASKETBALL = 21;
    private static final int SPORT_TYPE_CRICKET = 75;//cricket
    public static final int SPORT_TYPE_FOOTBALL = 76;//football

    private static final int SPORT_TYPE_STRENGTH_TRAINING = 8;
    private static final int SPORT_TYPE_ELLIPTICAL = 56;
    private static final int SPORT_TYPE_ROWING = 57;
    private static final int SPORT_TYPE_OTHER_TRAINING = 58;

    /**
     * Starts empty; final fixes only the reference, so any code can add or remove entries at run
     * time, and the one unsynchronized HashMap, like the lists below, is shared by all users.
     */
    public static final HashMap<Integer, Integer> SPORT_TYPE
            = new HashMap<Integer, Integer>();
    public static final List<Integer> SPORTS_NO_STEP_TYPE
            = new ArrayList<Integer>();
    public static final List<Integer> SPORTS_NO_SPEED_TYPE
            = new ArrayList<Integer>();
    public static final List<Integer> SPORTS_NO_DISTANCE_TYPE
            = new ArrayList<Integer>();
}
