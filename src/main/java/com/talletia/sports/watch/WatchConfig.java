/*
 * Plain holder for per-device connection preferences: whether the connection was started by the
 * user, plus auto-bind and reconnect flags. Only the connect-by-user flag has a getter here; the
 * reconnect flag is also readable as a public field.
 */
package com.talletia.sports.watch;

public class WatchConfig {

    private boolean mConnectByUser;
    private boolean mAutoBind;
    public boolean mCanReconnect;//手表断开时，是否执行重连

    public WatchConfig() {

    }

    public boolean isConnectByUser() {
        return mConnectByUser;
    }

    public void setConnectByUser(boolean connectedByUser) {
        mConnectByUser = connectedByUser;
    }

    public void setAutoBind(boolean autoBind) {
        mAutoBind = autoBind;
    }

    public void setCanReconnect(boolean canReconnect) {
        mCanReconnect = canReconnect;
    }
}
