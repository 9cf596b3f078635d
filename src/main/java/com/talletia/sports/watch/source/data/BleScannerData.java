/*
 * Reads a scan reply: after the base prefix it reads a fixed run of one- to six-byte fields, then
 * builds mMasterAddressData from six of them. The getters turn single bytes into numbers through
 * the bit strings from byteToBits, either as a chosen character range or as a leading flag bit
 * plus a 7-bit value. Parsing must come first; on a fresh object mMasterAddressData is null until
 * a long enough reply has been parsed.
 */
package com.talletia.sports.watch.source.data;

import android.util.Log;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.touchelx.data.ByteData;

import java.util.ArrayList;
import java.util.List;

public class BleScannerData extends BaseReplyData {
    public ByteData mByteLength = new ByteData(1);
    public ByteData mCompanyInfo = new ByteData(1);
    public ByteData mCompanyFlag = new ByteData(2);
    public ByteData mID = new ByteData(2);
    public ByteData mCheckByte = new ByteData(1);
    public ByteData mEarpodsStatus = new ByteData(1);
    public ByteData mClassicBlutoothFlag = new ByteData(1);
    public ByteData mLeftEarpodsBattery = new ByteData(1);
    public ByteData mRightEarpodsBattery = new ByteData(1);
    public ByteData mBoxBattery = new ByteData(1);
    public ByteData mDevicemMacLAP = new ByteData(3);
    public ByteData mMasterMacAddressLSP = new ByteData(1);
    public ByteData mMasterMacAddressMSB = new ByteData(1);

    public ByteData mMasterMacAddressUAP = new ByteData(1);
    public ByteData mMasterMacAddressLAP_3 = new ByteData(1);
    public ByteData mMasterMacAddressLAP_2 = new ByteData(1);
    public ByteData mMasterMacAddressLAP_1 = new ByteData(1);
    public ByteData mReservedByte = new ByteData(1);
    public ByteData mSlaveEarpodsMacAddress = new ByteData(6);
    @Nullable
    public MasterMacAddressData mMasterAddressData;
    public List<MasterMacAddressData> mMasterAddressDataList = new ArrayList<MasterMacAddressData>();
    public static final String MANUFACTURER_IDENTIFICATION_EB66G = "512D";
    private static final String TAG = "BleScannerData";

    @Override
    public int parseReplyBytesData(byte[] replyData) {
        int offset = super.parseReplyBytesData(replyData);
        // The fields below consume 28 bytes in all, and both the offset test and the total-length
        // test must pass before any of them is read.
        if (offset < replyData.length && replyData.length >= 28) {
            offset = mByteLength.setData(replyData, offset);
            offset = mCompanyInfo.setData(replyData, offset);
            offset = mCompanyFlag.setData(replyData, offset);
            offset = mID.setData(replyData, offset);
            offset = mCheckByte.setData(replyData, offset);
            offset = mEarpodsStatus.setData(replyData, offset);
            offset = mClassicBlutoothFlag.setData(replyData, offset);
            offset = mLeftEarpodsBattery.setData(replyData, offset);
            offset = mRightEarpodsBattery.setData(replyData, offset);
            offset = mBoxBattery.setData(replyData, offset);
            offset = mDevicemMacLAP.setData(replyData, offset);
            offset = mMasterMacAddressLSP.setData(replyData, offset);
            offset = mMasterMacAddressMSB.setData(replyData, offset);
            offset = mMasterMacAddressUAP.setData(replyData, offset);
            offset = mMasterMacAddressLAP_3.setData(replyData, offset);
            offset = mMasterMacAddressLAP_2.setData(replyData, offset);
            offset = mMasterMacAddressLAP_1.setData(replyData, offset);
            offset = mReservedByte.setData(replyData, offset);
            offset = mSlaveEarpodsMacAddress.setData(replyData, offset);
            // Built only on this branch, so a reply that fails the check leaves mMasterAddressData
            // as it was, which is null on a fresh object.
            mMasterAddressData = new MasterMacAddressData(mMasterMacAddressLSP, mMasterMacAddressMSB, mMasterMacAddressUAP, mMasterMacAddressLAP_3, mMasterMacAddressLAP_2, mMasterMacAddressLAP_1);
            return offset;
        } else {
            Log.d(TAG, "no ble scan data");
        }
        return offset;
    }

    /**
     * providing Integer.parseInt(mEarpodsStatus.byteToBits())
     *
     * @param from FLag bytes 0-7
     * @param to   Flag bytes 0-7
     * @return Integer between from to
     */
    public int getEarPodsStatusToBits(int from, int to) {
        // The chosen characters are parsed as a decimal number, not as binary: with bits
        // "10110000", from 0 and to 3 give "101", which yields 101. A from outside 0 to 7, or
        // greater than to, returns -1; from equal to to gives an empty string, and parseInt
        // throws.
        if (from >= 0 && from <= 7 && from <= to) {
            return Integer.parseInt(mEarpodsStatus.byteToBits().substring(from, to));
        } else {
            return -1;
        }
    }

    public int getClassicBluetoothFlagToBits(int from, int to) {
        // Same range rules and decimal reading of the bit characters as getEarPodsStatusToBits,
        // with the raw bits logged first.
        if (from >= 0 && from <= 7 && from <= to) {
            Logs.d(TAG, "ClassicalBleFlag byte to bits = " + mClassicBlutoothFlag.byteToBits());
            return Integer.parseInt(mClassicBlutoothFlag.byteToBits().substring(from, to));
        } else {
            return -1;
        }
    }

    public int getLeftEarpodsBatteryStatusToBits() {
        Logs.d(TAG, "8 bits = " + mLeftEarpodsBattery.byteToBits());

        // Returns 0 or 1 from the first bit character, the flag that getLeftEarpodsBatteryValue
        // strips off.
        return Integer.parseInt(mLeftEarpodsBattery.byteToBits().substring(0, 1));
    }

    public int getLeftEarpodsBatteryValue() {
        int batteryValue;
        // First bit is the status flag; the lower seven bits hold the value
        String binNumberString = '0' + mLeftEarpodsBattery.byteToBits().substring(1, 8);
        // Padding to eight characters lets the string split into two nibbles, each turned into one
        // hex digit, and the pair read as hex equals the plain 7-bit value: bits "1100100" become
        // "0110" and "0100", hex "64", result 100.
        String first_half = binNumberString.substring(0, 4);
        String second_half = binNumberString.substring(4, 8);
        String hexNumberString =
                Integer.toHexString(Integer.parseInt(first_half, 2)) +
                        Integer.toHexString(Integer.parseInt(second_half, 2));
        batteryValue = Integer.parseInt(hexNumberString, 16);
        Logs.d(TAG, "batteryValue = " + batteryValue);
        return batteryValue;
    }

    public int getRightEarpodsBatteryStatusToBits() {
        Logs.d(TAG, "8 bits = " + mRightEarpodsBattery.byteToBits());
        return Integer.parseInt(mRightEarpodsBattery.byteToBits().substring(0, 1));
    }

    public int getRightEarpodsBatteryValue() {
        int batteryValue;
        // Same flag stripping and nibble-to-hex conversion as getLeftEarpodsBatteryValue applied
        // to mRightEarpodsBattery, so the result lies between 0 and 127.
        String binNumberString = '0' + mRightEarpodsBattery.byteToBits().substring(1, 8);
        String first_half = binNumberString.substring(0, 4);
        String second_half = binNumberString.substring(4, 8);
        String hexNumberString =
                Integer.toHexString(Integer.parseInt(first_half, 2)) +
                        Integer.toHexString(Integer.parseInt(second_half, 2));
        batteryValue = Integer.parseInt(hexNumberString, 16);
        Logs.d(TAG, "batteryValue = " + batteryValue);
        return batteryValue;
    }

    public int getBoxBatteryStatusToBits() {
        Logs.d(TAG, "8 bits = " + mBoxBattery.byteToBits());
        return Integer.parseInt(mBoxBattery.byteToBits().substring(0, 1));
    }

    public int getBoxBatteryValue() {
        int batteryValue;
        // Same conversion again for mBoxBattery, also giving a value from 0 to 127.
        String binNumberString = '0' + mBoxBattery.byteToBits().substring(1, 8);
        String first_half = binNumberString.substring(0, 4);
        String second_half = binNumberString.substring(4, 8);
        String hexNumberString =
                Integer.toHexString(Integer.parseInt(first_half, 2)) +
                        Integer.toHexString(Integer.parseInt(second_half, 2));
        batteryValue = Integer.parseInt(hexNumberString, 16);
        Logs.d(TAG, "batteryValue = " + batteryValue);
        return batteryValue;
    }

    public String getCompanyFlag() {
        Log.d(TAG, "getCompanyFlag = " + mCompanyFlag.getHexString());
        return mCompanyFlag.getHexString();
    }

    public String getClassicBluetoothFlag() {
        return mClassicBlutoothFlag.byteToBits();
    }

    /**
     * Hex text of six bytes kept under the names they were read into, in the order LSP, MSB, UAP,
     * LAP_3, LAP_2, LAP_1.
     */
    public static class MasterMacAddressData {
        public String mLSP;
        public String mMSB;
        public String mUAP;
        public String mLAP_3;
        public String mLAP_2;
        public String mLAP_1;

        public MasterMacAddressData(ByteData LSP, ByteData MSB, ByteData UAP, ByteData LAP_3, ByteData LAP_2, ByteData LAP_1) {
            mLSP = LSP.getHexString();
            mMSB = MSB.getHexString();
            mUAP = UAP.getHexString();
            mLAP_3 = LAP_3.getHexString();
            mLAP_2 = LAP_2.getHexString();
            mLAP_1 = LAP_1.getHexString();
        }

        public String toMacAddress() {
            // Swaps the first two bytes and reverses the last three: bytes read as 11 22 33 44 55
            // 66 print as 22:11:33:66:55:44.
            return mMSB + ":" + mLSP + ":" + mUAP + ":" + mLAP_1 + ":" + mLAP_2 + ":" + mLAP_3;
        }
    }

    @Nullable
    public MasterMacAddressData getMasterAddressData() {
        return mMasterAddressData;
    }
}
