/*
 * Replacement for the phone maker's UI kit (outside code): the plain CheckBox under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxZTE extends android.widget.CheckBox {
    public CheckBoxZTE(Context context) {
        super(context);
    }

    public CheckBoxZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
