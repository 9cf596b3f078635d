/*
 * Binds, authenticates and unbinds the watch, using the BaseOperator timeout stretched to 60
 * seconds. Replies first go to canParse, which accepts four hex prefixes and clears the timeout;
 * onParse then dispatches bind and authentication replies. A successful bind reply carries 12
 * random bytes, which generateKeyword mixes into a keyword that is sent back as an authentication
 * connect command. Authentication result 0 marks the remembered address as bound. Result 1 either
 * starts a bind or clears the address, depending on who started the bind. Bind failures go to
 * WatchManager.
 */
package com.talletia.sports.watch.operator;

import android.util.Log;

import com.talletia.livebudsapp.Utils.Logs;
import com.talletia.sports.ble.DeviceStatusController;
import com.talletia.sports.ble.SocketUtils;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;
import com.talletia.sports.ble.touchelx.data.ByteDataList;
import com.talletia.sports.watch.WatchManager;

public class ConnectOperator extends BaseOperator { // 设备绑定，解绑
    private static final String TAG_DEBUG = "ConnectOperator";
    private static final int BIND_DELAY_TIME_MS = 60000;
    /**
     * Set by startBindWatch. It decides whether an authentication result of 1 leads to a bind
     * request or to a WatchManager notification.
     */
    private boolean mBindWatchByUser;
    /**
     * Address reported as bound on authentication success. It is cleared when no bound device is
     * found and the bind was not started by the user.
     */
    private String mWatchAddress = "";




    public ConnectOperator() {
        setTimeoutNum(BIND_DELAY_TIME_MS);
    }

    @Override
    protected void onTimeout() {
        super.onTimeout();
        Log.d(TAG_DEBUG, "ConnectOperator onTimeout");
        WatchManager.get().onBindTimeout();
    }

    public boolean isBinding() {
        // True while the timeout from the last send is still pending and sync is not canceled.
        return isWaitingReply();
    }

    public void enableAuthentication(boolean enable) {
        sendMessageToBLEDevice(bytesToHexString(new Authentication(enable).createRequestCmd()));
    }

    public boolean canParse(String reply) {
        boolean match = reply.startsWith("03E8") || reply.startsWith("0B01") || reply.startsWith("0B02") || reply.startsWith("0B05");
        if (match) {
            // Clearing here ends the wait for any reply with these prefixes before onParse runs,
            // including prefixes onParse takes no action on.
            removeTimeout();
        }
        return match;
    }

    /*
    *解析手表回复
    *
    */
    public void onParse(String reply) {
        if (reply.startsWith("03E8")) {
        } else if (reply.startsWith("0B01")) {//绑定设备
            parseBind(reply);
        } else if (reply.startsWith("0B02")) {
        } else if (reply.startsWith("0B05")) {//授权连接
            parseAuthenticationConnectCmd(reply);
        }
    }
    //绑定设备
    public void startBindWatch(String address, boolean byUser) {
        mBindWatchByUser = byUser;
        mWatchAddress = address;
        // With a null keyword startAuthenticationConnect sends nothing, so this call only records
        // the address and the byUser flag.
        startAuthenticationConnect(null);
    }

    private void startAuthenticationConnect(byte[] keyword) {
        if (keyword != null) {
            sendMessageToBLEDevice(createAuthenticationConnectCmd(keyword));
        }
    }

    private void onAuthenticationSecretLoaded() {
    }

    private void tryBindWatch() {
        // Reconnect is switched off before the bind request goes out.
        WatchManager.get().setNeedReconnect(false);
        bindWatch();
    }

    //解析授权连接命令
    private int parseAuthenticationConnectCmd(String reply ) {
        Log.d(TAG_DEBUG, "parseAuthentication reply : " + reply );

        byte[] replyBytes = Util.getHexBytes(reply);

        ByteData result = new ByteData(1);
        // Reads the single byte after the two header bytes, at offset 2. Values other than 0, 1
        // and 2 are only logged and returned.
        result.setData(replyBytes, 2);
        int resultInt = result.getInt();
        if (resultInt == 0) {
            onAuthenticationSuccess();
        } else if (resultInt == 1) {
            onAuthenticationNoDeviceBind();
        } else if (resultInt == 2) {
            onAuthenticationFail();
        }

        Logs.d(TAG_DEBUG, "status " + resultInt);
        return resultInt;
    }

    private void onAuthenticationSuccess() {
        DeviceStatusController.get().changeConnectStatus(mWatchAddress,  SocketUtils.ConnectStatus.STATE_BOUND);
    }

    private void onAuthenticationNoDeviceBind() {
        if (mBindWatchByUser) {
            tryBindWatch();
        } else {
            mWatchAddress = "";
            WatchManager.get().onAuthenticationNoDeviceBind();
        }
    }

    private void onAuthenticationFail() {
        Logs.d(TAG_DEBUG, "Authentication Fail");
    }




    private void bindWatch() {
        Logs.d(TAG_DEBUG, "start bind watch");
        sendMessageToBLEDevice(bytesToHexString(new BindCmd().createRequestCmd()));
    }

    public void parseBind(String reply) {
        Log.d(TAG_DEBUG, "parseBind reply : " + reply );

        BindCmd bindCmd = new BindCmd(reply);
        int bindResult = bindCmd.mResponseResult.getInt();
        Logs.d(TAG_DEBUG, "bind result " + bindResult);
        if (bindResult == 0) {
            // The value from the response length byte, at offset 3, is passed as the keyword size.
            // generateKeyword only mixes bytes when that value is 12.
            int encryptedVersion = bindCmd.mResponseLength.getInt();
            // generateKeyword never returns null, so this call does send an authentication connect
            // command.
            startAuthenticationConnect(generateKeyword( bindCmd.mResponseRandomData.getByteArray(), encryptedVersion));
        } else if (bindResult == 1) {
            onBindFail();
        } else if (bindResult == 2) {
            onBindByOther();//已经被别的设别绑定
        }
    }

    private void onBindByOther() {
        WatchManager.get().onBindByOther();
        Logs.d(TAG_DEBUG, "already_bind_watch");
    }

    private void onBindFail() {
        WatchManager.get().onBindFail();
        Logs.d(TAG_DEBUG, "bind_watch_fail");
    }


    public boolean unbindWatch(boolean unbindInner) {//解绑手表
        // Passing false for keepTimeout leaves no timeout pending after the unbind request. The
        // result is whether the adapter accepted the send.
        return sendMessageToBLEDevice("0B02" + (unbindInner ? "AA" : "55"), false);//这个是取消绑定的操作
    }

    public void stopBind() {
        removeTimeout();
    }

    protected byte[] createAuthenticationConnectCmd(byte[] keyword) {
        // Layout: two header bytes, a length byte taken from the keyword's length, one byte set to
        // 1, then a 12-byte keyword field.
        ByteData cmd = new ByteData(1).setData("0B");
        ByteData key = new ByteData(1).setData("05");
        ByteData length = new ByteData(1).setData(keyword.length);
        ByteData encryNum = new ByteData(1).setData("01");
        ByteData keyWord = new ByteData(12).setData(keyword);
        return new ByteDataList.Builder().add(cmd).add(key).add(length).add(encryNum).add(keyWord).build().getArray();
    }

    /**
     * The result array's length is encryptedVersion. When random is null or the length is not 12,
     * the array is returned before any bytes are filled.
     */
    public byte[] generateKeyword(byte[] random, int encryptedVersion) {
        byte[] keywordPartA = new byte[6];
        byte[] keywordPartB = new byte[6];
        byte[] keyword = new byte[encryptedVersion];
        if (random == null || encryptedVersion != 12) {
            return keyword;
        }
        for (int i = 0; i < 6; i++) {
            keywordPartA[i] = random[i];
            keywordPartB[i] = random[i + 6];
            // With a = random[i] and b = random[i+6], (a & b) | (~a & b) equals b, and the second
            // half gets a ^ b. For example, a = 0x0F and b = 0x3C give 0x3C and 0x33.
            keyword[i] = (byte) ((keywordPartA[i] & 0xFF & (keywordPartB[i] & 0xFF)) | ((~(keywordPartA[i] & 0xFF)) & (keywordPartB[i] & 0xFF)));
            keyword[i + 6] = (byte) ((keywordPartA[i] & 0xFF) ^ (keywordPartB[i] & 0xFF));
        }
        return keyword;
    }

    private static class BindCmd {//这个是绑定命令
        private ByteData mCMD = new ByteData(1).setData("0B");
        private ByteData mKey = new ByteData(1).setData("01");
        private ByteData mProtocolVersion = new ByteData(1).setData("F3");
        private ByteData mReversed = new ByteData(2);
        private ByteData mOs = new ByteData(1).setData(0);
        private ByteData mResponseResult = new ByteData(1);
        private ByteData mResponseLength = new ByteData(1);
        private ByteData mResponseEncryptedVersion = new ByteData(1);
        private ByteData mResponseRandomData = new ByteData(12);

        public BindCmd() {
        }

        public BindCmd(String reply) {
            byte[] replyBytes = Util.getHexBytes(reply);
            // The two header bytes are skipped, so result, length and version come from offsets 2,
            // 3 and 4, and the 12 random bytes start at offset 5.
            int offset = mCMD.getByteCount() + mKey.getByteCount();
            offset = mResponseResult.setData(replyBytes, offset);
            offset = mResponseLength.setData(replyBytes, offset);
            offset = mResponseEncryptedVersion.setData(replyBytes, offset);
            mResponseRandomData.setData(replyBytes, offset);
        }

        public byte[] createRequestCmd() {
            // The request is made of the five request fields in declaration order; the response
            // fields are only used by the parsing constructor.
            return new ByteDataList.Builder()
                    .add(mCMD)
                    .add(mKey)
                    .add(mProtocolVersion)
                    .add(mReversed)
                    .add(mOs)
                    .build()
                    .getArray();
        }
    }

    private class Authentication {
        private ByteData mCMD = new ByteData(1).setData("03");
        private ByteData mKey = new ByteData(1).setData("E8");
        private ByteData mEnable = new ByteData(1);
        private ByteData mFlag = new ByteData(1);

        public Authentication(boolean enable) {
            // Enabling writes 1 and 4 into the two payload bytes and disabling writes 2 and 0; the
            // two command bytes stay fixed.
            if (enable) {
                mEnable.setData(1);
                mFlag.setData(4);
            } else {
                mEnable.setData(2);
                mFlag.setData(0);
            }
        }

        protected byte[] createRequestCmd() {
            return new ByteDataList.Builder()
                    .add(mCMD)
                    .add(mKey)
                    .add(mEnable)
                    .add(mFlag)
                    .build()
                    .getArray();
        }
    }
}
