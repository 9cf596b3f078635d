/*
 * Replacement for the phone maker's UI kit (outside code): the vendor-themed spinner dialog,
 * here the platform ProgressDialog.
 */
package com.talletia.mifavor.widget;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
