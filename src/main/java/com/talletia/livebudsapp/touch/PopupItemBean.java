/*
 * Pairs a popup entry's text with whether it is checked; both fields are public and writable.
 */
package com.talletia.livebudsapp.touch;

public class PopupItemBean {
    public String mValue;
    public boolean mChecked;

    public PopupItemBean(String value, boolean checked) {
        this.mValue = value;
        this.mChecked = checked;
    }

}
