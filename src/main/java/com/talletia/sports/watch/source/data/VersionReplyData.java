/*
 * Decodes a reply made of a header byte, a current-master-ear byte, then a left and a right block,
 * each holding a flag, a length byte, a TWS status byte, a 4-byte version and six MAC bytes.
 * parseReplyBytes fills the ByteData fields and builds the two OtaAddress values. checkReplyData
 * accepts the reply only with the F9 header and an exact length. getMapFromReplyDataParse turns
 * the parsed values into a string map and also stores non-zero versions and addresses in
 * SharedPreferences under keys prefixed with the current watch address.
 */
package com.talletia.sports.watch.source.data;

import android.util.Log;

import androidx.annotation.Nullable;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.livebudsapp.Utils.SharedPreferencesManager;
import com.talletia.livebudsapp.devices.cmd.BaseReplyCmd;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.watch.WatchManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VersionReplyData extends BaseReplyCmd {

    public ByteData mHeader = new ByteData(1);
    public ByteData mCurConnectedMasterEar = new ByteData(1);
    public ByteData mByteLeftEarpodsFlag = new ByteData(1);
    public ByteData mbyteDataLengthLeft = new ByteData(1);
    public ByteData mTwsStatusLeft = new ByteData(1);
    public ByteData mVersionCodeLeft = new ByteData(4);
    public ByteData mLeftMacAddressMSB = new ByteData(1);
    public ByteData mLeftMacAddressLSP = new ByteData(1);
    public ByteData mLeftMacAddressUAP = new ByteData(1);
    public ByteData mLeftMacAddressLAP_1 = new ByteData(1);
    public ByteData mLeftMacAddressLAP_2 = new ByteData(1);
    public ByteData mLeftMacAddressLAP_3 = new ByteData(1);

    public ByteData mByteRightEarpodsFlag = new ByteData(1);
    public ByteData mbyteDataLengthRight = new ByteData(1);
    public ByteData mTwsStatusRight = new ByteData(1);
    public ByteData mVersionCodeRight = new ByteData(4);
    public ByteData mRightMacAddressMSB = new ByteData(1);
    public ByteData mRightMacAddressLSP = new ByteData(1);
    public ByteData mRightMacAddressUAP = new ByteData(1);
    public ByteData mRightMacAddressLAP_1 = new ByteData(1);
    public ByteData mRightMacAddressLAP_2 = new ByteData(1);
    public ByteData mRightMacAddressLAP_3 = new ByteData(1);

    @Nullable
    public OtaAddress mLeftOtaAddress;
    @Nullable
    public OtaAddress mRightOtaAddress;

    public List<OtaAddress> mOtaAddressList = new ArrayList<OtaAddress>();

    public static final String HEADER_HEX = "F9";
    private static final String TAG = "VersionReplyData";

    @Nullable
    public String getCurConnectedMasterEar() {
        return mCurConnectedMasterEar.getHexString();
    }

    @Override
    protected int parseReplyBytes(byte[] dataWithoutCheckCode) {
        int offset = 0;
        // 35 - 7 is 28, exactly what the fields below consume: 15 bytes for the header, master ear
        // and left block, 13 for the right block. A shorter array leaves every field untouched and
        // returns offset 0.
        if (dataWithoutCheckCode.length > 0 && dataWithoutCheckCode.length >= 35 - 7) {
            offset = mHeader.setData(dataWithoutCheckCode, offset);
            offset = mCurConnectedMasterEar.setData(dataWithoutCheckCode, offset);
            offset = mByteLeftEarpodsFlag.setData(dataWithoutCheckCode, offset);
            offset = mbyteDataLengthLeft.setData(dataWithoutCheckCode, offset);
            offset = mTwsStatusLeft.setData(dataWithoutCheckCode, offset);
            offset = mVersionCodeLeft.setData(dataWithoutCheckCode, offset);
            // MAC address bytes arrive in reverse order
            offset = mLeftMacAddressLAP_3.setData(dataWithoutCheckCode, offset);
            offset = mLeftMacAddressLAP_2.setData(dataWithoutCheckCode, offset);
            offset = mLeftMacAddressLAP_1.setData(dataWithoutCheckCode, offset);
            offset = mLeftMacAddressUAP.setData(dataWithoutCheckCode, offset);
            offset = mLeftMacAddressLSP.setData(dataWithoutCheckCode, offset);
            offset = mLeftMacAddressMSB.setData(dataWithoutCheckCode, offset);

            offset = mByteRightEarpodsFlag.setData(dataWithoutCheckCode, offset);
            offset = mbyteDataLengthRight.setData(dataWithoutCheckCode, offset);
            offset = mTwsStatusRight.setData(dataWithoutCheckCode, offset);
            offset = mVersionCodeRight.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressLAP_3.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressLAP_2.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressLAP_1.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressUAP.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressLSP.setData(dataWithoutCheckCode, offset);
            offset = mRightMacAddressMSB.setData(dataWithoutCheckCode, offset);
            // Built only after a full parse, so on a short reply both addresses stay null on a
            // fresh object, which getMapFromReplyDataParse checks before using them.
            mLeftOtaAddress = new OtaAddress(mLeftMacAddressMSB, mLeftMacAddressLSP, mLeftMacAddressUAP, mLeftMacAddressLAP_1, mLeftMacAddressLAP_2, mLeftMacAddressLAP_3);
            mRightOtaAddress = new OtaAddress(mRightMacAddressMSB, mRightMacAddressLSP, mRightMacAddressUAP, mRightMacAddressLAP_1, mRightMacAddressLAP_2, mRightMacAddressLAP_3);
        } else {
            Log.e(TAG, "no ble scan data or data length not match!");
        }
        return offset;
    }

    @Override
    protected boolean checkReplyData(byte[] data) {
        // The header test reads mHeader, which only parseReplyBytes fills, so it reflects the most
        // recent parse; the length must be exactly 28, whereas parsing accepts longer input.
        return HEADER_HEX.equalsIgnoreCase(mHeader.getHexString()) && data.length == 35 - 7;
    }

    /**
     * Hex text of one side's six MAC bytes; the constructor takes them in display order, the
     * reverse of the order in which they were read.
     */
    public static class OtaAddress {
        public String mLSP;
        public String mMSB;
        public String mUAP;
        public String mLAP_3;
        public String mLAP_2;
        public String mLAP_1;

        public OtaAddress(ByteData MSB, ByteData LSP, ByteData UAP, ByteData LAP_1, ByteData LAP_2, ByteData LAP_3) {
            mLSP = LSP.getHexString();
            mMSB = MSB.getHexString();
            mUAP = UAP.getHexString();
            mLAP_3 = LAP_3.getHexString();
            mLAP_2 = LAP_2.getHexString();
            mLAP_1 = LAP_1.getHexString();
        }

        public String toMacAddress() {
            // Produces the exact reverse of the received order: bytes 11 22 33 44 55 66 as read
            // print as 66:55:44:33:22:11.
            return mMSB + ":" + mLSP + ":" + mUAP + ":" + mLAP_1 + ":" + mLAP_2 + ":" + mLAP_3;
        }
    }

    @Nullable
    public OtaAddress getLeftOtaAddress() {
        return mLeftOtaAddress;
    }

    @Nullable
    public OtaAddress getRightOtaAddress() {
        return mRightOtaAddress;
    }



    @Nullable
    public String getLeftVersion() {
        // getMapFromReplyDataParse treats the text "00000000" from this getter as no version and
        // does not store it.
        return mVersionCodeLeft.getHexStringWithLiEndian();
    }

    @Nullable
    public String getRightVersion() {
        return mVersionCodeRight.getHexStringWithLiEndian();
    }

    @Nullable
    public String getLeftTwsStatus() {
        return mTwsStatusLeft.getHexString();
    }

    @Nullable
    public String getRightTwsStatus() {
        return mTwsStatusRight.getHexString();
    }

    public String getCurWatchAddress() {
        // Dereferences getCurWatch() directly, so a current watch must be set before
        // getMapFromReplyDataParse runs; its address prefixes every stored key.
        return WatchManager.get().getCurWatch().mAddress;
    }

    public HashMap<String,String> getMapFromReplyDataParse() {
        Log.d(TAG, "getMapFromReplyDataParse: -------------");
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("left_version", getLeftVersion());
        hashMap.put("right_version", getRightVersion());

        if (getLeftOtaAddress() != null) {
            Log.d(TAG, "getleftOtaAddress = " + getLeftOtaAddress().toMacAddress());
            hashMap.put("left_ota_address", getLeftOtaAddress().toMacAddress());
        }
        if (getRightOtaAddress() != null) {
            hashMap.put("right_ota_address", getRightOtaAddress().toMacAddress());
        }
        // The tws_status entry is taken from the right block's TWS byte.
        hashMap.put("tws_status", getRightTwsStatus());
        Log.d(TAG, "getMapFromReplyDataParse: tws_status = " + getRightTwsStatus());
        Log.d(TAG, "getMapFromReplyDataParse: (00-right,01-left) curConnectedMaterEar = " + getCurConnectedMasterEar());
        hashMap.put("cur_connected_master_ear", getCurConnectedMasterEar());

        // All-zero values are not written, so a blank side keeps whatever was stored before:
        // version text "00000000" leaves "<watch address>-left_version" unchanged.
        if (!"00000000".equals(getLeftVersion())) {
            SharedPreferencesManager.putString(getCurWatchAddress() + "-left_version", "" + getLeftVersion());
        }
        if (!"00000000".equals(getRightVersion())) {
            SharedPreferencesManager.putString(getCurWatchAddress() + "-right_version", "" + getRightVersion());
        }
        // The null check runs first, so toMacAddress is only called on an address that a full
        // parse built.
        if (getLeftOtaAddress() != null && !"00:00:00:00:00:00".equals(getLeftOtaAddress().toMacAddress())) {
            SharedPreferencesManager.putString(getCurWatchAddress() + "-left_ota_address", "" + getLeftOtaAddress().toMacAddress());
        }

        if (getRightOtaAddress() != null && !"00:00:00:00:00:00".equals(getRightOtaAddress().toMacAddress())) {
            SharedPreferencesManager.putString(getCurWatchAddress() + "-right_ota_address", "" + getRightOtaAddress().toMacAddress());
        }
        Logs.d(TAG, "leftversion = " + hashMap.get("left_version") + "left OTA Address = " + hashMap.get("left_ota_address"));
        return hashMap;
    }
}
