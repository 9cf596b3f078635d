/*
 * Replacement for the phone maker's UI kit (outside code): text measuring for the sinking title.
 */
package com.talletia.mifavor.utils;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class SinkUtils {
    // Start and end padding around the title, in dp.
    private static final float TITLE_SIDE_PADDING_DP = 16f;

    /** Line height of a text of the given size in px (descent minus ascent, rounded up). */
    public static int calculateTextHeight(float fontPx) {
        Paint paint = new Paint();
        paint.setTextSize(fontPx);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    /** Width in px the text needs on one line at the given size. */
    public static int calculateDesiredTextWidth(String text, float fontPx) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Paint paint = new Paint();
        paint.setTextSize(fontPx);
        return (int) Math.ceil(paint.measureText(text));
    }

    /** Room for the title: the screen width minus the padding on both sides. */
    public static int calculateTitleViewWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TITLE_SIDE_PADDING_DP, dm);
        return Math.max(dm.widthPixels - 2 * padding, 0);
    }
}
