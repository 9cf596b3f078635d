/*
 * Base for devices identified by an address string. Subclasses parse incoming reply strings.
 * Equality and hashing are keyed on mAddress, so two instances with the same address count as the
 * same device in sets and maps.
 */
package com.talletia.sports.watch;

abstract class BaseDevice {

    public String mMasterAddress = "";
    public String mAddress = "";//耳机地址

    public abstract void receiveReplyData(String bleReplyData);

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BaseDevice)) {
            return false;
        }
        BaseDevice device = (BaseDevice) obj;
        return super.equals(device) || mAddress.equals(device.mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }
}
