/*
 * Base class for device replies. checkAndParseReply turns a hex string into bytes, lets the
 * subclass fill its fields from them, then lets the subclass validate what it parsed. toString
 * prints each field declared by the concrete subclass, using reflection.
 */
package com.talletia.livebudsapp.devices.cmd;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.talletia.sports.ble.Util;
import com.talletia.sports.ble.touchelx.data.ByteData;

import java.lang.reflect.Field;

public abstract class BaseReplyCmd {

    /**
     * 检查并解析数据
     * @param hexData 需要解析的数据为16进制字符串
     * @return 是否解析成功
     */
    public boolean checkAndParseReply(String hexData) {
        byte[] bytes = Util.getHexBytes(hexData);
        // The parse always runs before the check, and its returned index is ignored. The boolean
        // result comes only from checkReplyData judging the fields the parse filled.
        parseReplyBytes(bytes);
        return checkReplyData(bytes);
    }

    /**
     * 解析数据
     * @param bytes 需要解析的bytes数据
     */
    protected abstract int parseReplyBytes(byte[] bytes);

    /**
     * 检查bytes数据是否正确，由子类去实现
     * @param bytes 需要检查的数据
     * @return 数据是否正确
     */
    protected abstract boolean checkReplyData(byte[] bytes);

    @CallSuper
    @NonNull
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // getDeclaredFields lists only fields declared by the concrete subclass, static ones such
        // as TAG included, and not inherited ones.
        Field[] fields = getClass().getDeclaredFields();
        Object object = null;
        for (Field field : fields) {
            field.setAccessible(true);
            String name = field.getName();
            try {
                object = field.get(this);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            String filedString;

            // ByteData fields print as their int value; any other value is printed as JSON by
            // Gson.
            if (object instanceof ByteData) {
                filedString = String.valueOf(((ByteData) object).getInt());
            } else {
                filedString = new Gson().toJson(object);
            }

            builder.append(name).append(" ").append(filedString).append("\n");
        }
        return builder.toString();
    }
}
