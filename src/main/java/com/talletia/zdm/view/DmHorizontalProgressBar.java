/*
 * Horizontal progress bar using the platform's horizontal style attribute. Both constructors end
 * in the two-argument one, which fixes the maximum at 100.
 */
package com.talletia.zdm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar of the update screen (0..100).
 */
public class DmHorizontalProgressBar extends ProgressBar {

    public DmHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public DmHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(100);
    }
}
