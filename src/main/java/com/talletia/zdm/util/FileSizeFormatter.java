/*
 * Turns a byte count into text with two decimals and a unit string from resources, stepping by
 * powers of 1000 for KB, MB and GB.
 */
package com.talletia.zdm.util;

import android.content.Context;

import com.talletia.zdm.zdmforapp.R;

public class FileSizeFormatter {
    public static String format(Context context, long fileSize) {
        // The thresholds are strict, so exactly 1000000 bytes takes the KB branch and gives
        // 1000.00, while 1500000 gives 1.50 followed by dm_MB. String.format uses the default
        // locale, so the decimal mark may be a comma.
        if (fileSize > 1000000000L) {
            int resId = R.string.dm_GB;
            return "" + String.format("%.2f", ((float) fileSize) / 1000000000L) + " " + context.getString(resId);
        } else if (fileSize > 1000000L) {
            int resId = R.string.dm_MB;
            return "" + String.format("%.2f", ((float) fileSize) / 1000000L) + " " + context.getString(resId);
        } else if (fileSize > 1000L) {
            int resId = R.string.dm_KB;
            return "" + String.format("%.2f", ((float) fileSize) / 1000L) + " " + context.getString(resId);
        } else {
            int resId = R.string.dm_BYTE;
            return fileSize + " " + context.getString(resId);
        }
    }
}
