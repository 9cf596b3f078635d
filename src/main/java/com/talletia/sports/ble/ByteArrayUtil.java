/*
 * Joins byte arrays end to end, skipping nulls: {01 02}, null, {03} gives {01 02 03}, and an empty
 * list gives an empty array.
 */
package com.talletia.sports.ble;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class ByteArrayUtil {

    /** Concatenates the arrays in order; null entries are skipped. */
    public static byte[] merge(List<byte[]> arrays) {
        // The stream grows as bytes arrive, so the total length need not be computed first.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] array : arrays) {
            if (array != null) {
                out.write(array, 0, array.length);
            }
        }
        return out.toByteArray();
    }
}
