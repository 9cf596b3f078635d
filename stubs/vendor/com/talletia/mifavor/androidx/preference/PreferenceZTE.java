/*
 * Replacement for the phone maker's UI kit (outside code): a plain androidx Preference under the
 * vendor name.
 */
package com.talletia.mifavor.androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class PreferenceZTE extends Preference {
    public PreferenceZTE(Context context) {
        super(context);
    }

    public PreferenceZTE(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceZTE(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
