/*
 * Ranks the buds' link states by their declaration order, from STATE_NONE up to STATE_BOUND, so
 * callers can compare how far a connection has progressed.
 */
package com.talletia.sports.ble;

/**
 * Link states of the buds, ranked in declaration order.
 */
public class SocketUtils {

    public enum ConnectStatus {
        STATE_NONE,
        STATE_DISCONNECT,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCOVERING,
        STATE_DISCOVERED,
        STATE_BOUND;

        /**
         * Compares positions in the declaration, so STATE_CONNECTING.isLess(STATE_BOUND) is true.
         * Reordering or inserting constants changes every such result.
         */
        public boolean isLess(ConnectStatus other) {
            return ordinal() < other.ordinal();
        }

        public boolean isMore(ConnectStatus other) {
            return ordinal() > other.ordinal();
        }
    }
}
