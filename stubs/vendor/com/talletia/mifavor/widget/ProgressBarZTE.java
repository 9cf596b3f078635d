/*
 * Replacement for the phone maker's UI kit (outside code): the plain ProgressBar under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBarZTE extends android.widget.ProgressBar {
    public ProgressBarZTE(Context context) {
        super(context);
    }

    public ProgressBarZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
