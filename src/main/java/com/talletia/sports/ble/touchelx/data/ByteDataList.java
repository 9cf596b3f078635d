package com.talletia.sports.ble.touchelx.data;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The raw bytes of several ByteData fields, in the order they were added.
 */
public class ByteDataList {

    private final byte[] mArray;

    private ByteDataList(byte[] array) {
        mArray = array;
    }

    public byte[] getArray() {
        return mArray;
    }

    public int getSize() {
        return mArray.length;
    }

    /** Chunks of at most chunk bytes (the last may be shorter); empty for no bytes. */
    public List<byte[]> splitByteArray(int chunk) {
        List<byte[]> result = new ArrayList<>();
        if (chunk <= 0) {
            return result;
        }
        for (int from = 0; from < mArray.length; from += chunk) {
            result.add(Arrays.copyOfRange(mArray, from, Math.min(from + chunk, mArray.length)));
        }
        return result;
    }

    public static class Builder {
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        public Builder add(ByteData data) {
            byte[] bytes = data.getByteArray();
            mOut.write(bytes, 0, bytes.length);
            return this;
        }

        public Builder addAll(List<ByteData> dataList) {
            for (ByteData data : dataList) {
                add(data);
            }
            return this;
        }

        public ByteDataList build() {
            return new ByteDataList(mOut.toByteArray());
        }
    }
}
