/*
 * Replacement for the phone maker's UI kit (outside code): the plain Button under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonZTE extends android.widget.Button {
    public ButtonZTE(Context context) {
        super(context);
    }

    public ButtonZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
