/*
 * Replacement for the phone maker's UI kit (outside code): the plain TextView under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextViewZTE extends android.widget.TextView {
    public TextViewZTE(Context context) {
        super(context);
    }

    public TextViewZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
