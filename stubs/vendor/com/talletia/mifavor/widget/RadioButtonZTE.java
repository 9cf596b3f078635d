/*
 * Replacement for the phone maker's UI kit (outside code): the plain RadioButton under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RadioButtonZTE extends android.widget.RadioButton {
    public RadioButtonZTE(Context context) {
        super(context);
    }

    public RadioButtonZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
