/*
 * Holds one fixed-width packet field as bytes and converts it to and from hex strings, ints,
 * longs, UTF-8 text and doubles. The hex-string path stores multi-byte values least significant
 * byte first, and getHexString and getInt read them back in that order. setData(byte[], int)
 * returns the next offset, so consecutive fields can be read from one buffer.
 */
package com.talletia.sports.ble.touchelx.data;

import android.util.Log;

import com.talletia.sports.ble.Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteData {

    /**
     * Shared zero-width instance; calling setData on it replaces its array for every user, and the
     * bit methods throw on it because there is no byte 0.
     */
    public static final ByteData EMPTY = new ByteData(0);
    private static final int VALUE_2 = 2;
    private static final int VALUE_3 = 3;
    private static final int VALUE_4 = 4;
    private final int mByteCount;
    private byte[] mBytes;

    public ByteData(int byteCount) {
        mByteCount = byteCount;
        mBytes = new byte[mByteCount];
    }

    /**
     * set data to byte array
     *
     * @param data hex string data
     * @return ByteData
     */
    public ByteData setData(String data) {
        int dataLength = data.length();
        // Left-pads with zeros to two hex characters per byte, so at width 2 the input "1A"
        // becomes "001A"; a longer input is left as is, and a null one throws at data.length().
        for (int i = dataLength; i < mByteCount * 2; i++) {
            data = "0".concat(data);
        }
        mBytes = new byte[mByteCount];
        byte[] dataArray = Util.getHexBytes(data);
        // Keeps only the first mByteCount parsed bytes, so an over-long string loses its tail; in
        // the example, 00 1A is then reversed to 1A 00.
        for (int im = 0; im < mByteCount; im++) {
            mBytes[im] = dataArray[im];
        }
        changeByteDataToLittleEndian();

        return this;
    }

    /**
     * set data as int data to byte array
     *
     * @param data int
     * @return ByteData
     */
    public ByteData setData(int data) {
        // A width outside 1 to 4 matches no branch and keeps the previous array.
        if (mByteCount == VALUE_4) {
            mBytes = Util.intToMinByteArray(data);
        } else if (mByteCount == VALUE_3) {
            mBytes = Util.intToMin3ByteArray(data);
        } else if (mByteCount == VALUE_2) {
            mBytes = Util.intToMin2Bytes(data);
        } else if (mByteCount == 1) {
            mBytes = Util.intToMin1Bytes(data);
        }

        return this;
    }

    /**
     * set data as Byte data to byte array
     *
     * @param data bytes
     * @return ByteData
     */
    public ByteData setData(byte... data) {
        // A shorter input is copied from index 0 into a zeroed array of full width, so [0x05] at
        // width 2 becomes 05 00; an equal or longer input is stored by reference and keeps its own
        // length.
        if (mByteCount - data.length > 0) {
            mBytes = new byte[mByteCount];
            Arrays.fill(mBytes, (byte) 0);
            System.arraycopy(data, 0, mBytes, 0, data.length);
        } else {
            mBytes = data;
        }

        return this;
    }

    private void changeByteDataToLittleEndian() {
        if (mByteCount > 1) {
            mBytes = Util.reverseBytesEndian(mBytes);
        }
    }

    public int getByteCount() {
        return mByteCount;
    }

    public byte[] getByteArray() {
        return mBytes;
    }

    public static byte[] getStringBytes(String dataString) {
        byte[] stringBytes;
        try {
            stringBytes = dataString.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("LivebudsApp", "msgContent Error ", e);
            stringBytes = new byte[0];
        }
        return stringBytes;
    }

    /**
     * set data as long data to byte array
     *
     * @param data long
     * @return ByteData
     */
    public ByteData setData(long data) {
        // Any width other than 4, larger ones included, casts to int, dropping the upper 32 bits.
        if (mByteCount == VALUE_4) {
            mBytes = Util.intToMinByteArray(data);
        } else {
            setData((int) data);
            Log.w("LivebudsApp", "Warming :byteCount is less 4 bytes, when set long value");
        }
        return this;
    }

    /**
     * get int data from byte
     *
     * @return int
     */
    public int getInt() {
        // Uses the real array length, not mByteCount, and passes bytes from the highest index to
        // the lowest, matching the order setData(String) stores; lengths 0 or above 4 return 0.
        switch (mBytes.length) {
            case 1:
                return Util.byteToInt(mBytes[0]);
            case VALUE_2:
                return Util.byteToInt(mBytes[1], mBytes[0]);
            case VALUE_3:
                return Util.byteToInt(mBytes[VALUE_2], mBytes[1], mBytes[0]);
            case VALUE_4:
                return Util.byteToInt(mBytes[VALUE_3], mBytes[VALUE_2], mBytes[1], mBytes[0]);
            default:
                return 0;
        }
    }

    /**
     * get hex string data from byte
     *
     * @return hex string
     */
    public String getHexString() {
        String hexData;
        // Reverses wider values before formatting, so the 1A 00 stored by setData("1A") at width 2
        // comes out as "001A".
        if (mByteCount > 1) {
            byte[] bytes = Util.reverseBytesEndian(mBytes);
            hexData = Util.bytesToHexString(bytes);
        } else {
            hexData = Util.bytesToHexString(mBytes);
        }

        return hexData;
    }

    public String getHexStringWithLiEndian() {
        return Util.bytesToHexString(mBytes);
    }

    private StringBuffer reverse(String p) {
        StringBuffer bf = new StringBuffer();
        bf.append(p);
        bf.reverse();
        return bf;
    }

    public String byteToBits() {

        String result;
        // Reads bit 7 down to bit 0 of the first byte only, so 0x05 gives "00000101"; masking
        // after each shift keeps the sign of negative bytes out.
        byte bb = (byte) (((mBytes[0]) >> 7) & 0x1);
        result = "" + bb;
        bb = (byte) (((mBytes[0]) >> 6) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 5) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 4) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 3) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 2) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 1) & 0x1);
        result += bb;
        bb = (byte) ((mBytes[0]) & 0x1);
        result += bb;

        return result;
    }

    public String byteToBitsReverse() {

        // The same bits reversed so bit 0 comes first: 0x05 gives "10100000".
        byte bb = (byte) (((mBytes[0]) >> 7) & 0x1);
        String result = "" + bb;
        bb = (byte) (((mBytes[0]) >> 6) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 5) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 4) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 3) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 2) & 0x1);
        result += bb;
        bb = (byte) (((mBytes[0]) >> 1) & 0x1);
        result += bb;
        bb = (byte) ((mBytes[0]) & 0x1);
        result += bb;
        result = reverse(result).toString();

        return result;
    }

    public int hexStringToInt(String hex) {
        // Overwrites this object's array with the parsed bytes, without the reversal
        // setData(String) applies, before reading them.
        byte[] bytes = Util.getHexBytes(hex);
        return setData(bytes).getInt();
    }

    /**
     * set data to byte array
     *
     * @param data byte array data
     * @param from begin position
     * @return position after the read bytes
     */
    public int setData(byte[] data, int from) {
        // Returns from + mByteCount, so a width-2 field read at offset 3 returns 5, the start of
        // the next field.
        byte[] tempArray = Util.subArray(data, from, mByteCount);
        setData(tempArray);
        from += mByteCount;
        return from;
    }

    /**
     * get double data and convert byte order to big-endian manner.
     * @return mBytes converted to double.
     */
    public double getDouble() {
        // ByteBuffer reads big-endian by default, so the stored bytes are reversed first; fewer
        // than 8 bytes throws BufferUnderflowException.
        return ByteBuffer.wrap(Util.reverseBytesEndian(mBytes)).getDouble();
    }
}
