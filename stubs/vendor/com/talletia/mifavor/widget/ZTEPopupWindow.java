/*
 * Replacement for the phone maker's UI kit (outside code): a plain PopupWindow under the vendor name.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.widget.PopupWindow;

public class ZTEPopupWindow extends PopupWindow {
    public ZTEPopupWindow(Context context) {
        super(context);
    }
}
