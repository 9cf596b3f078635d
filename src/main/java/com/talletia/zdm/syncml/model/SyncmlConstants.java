/*
 * Holds the accepted VerDTD and VerProto values as shared constants. StringValue compares by kind
 * and text, so an incoming header value can be matched against these with equals.
 */
package com.talletia.zdm.syncml.model;

/**
 * DTD and protocol versions the client accepts in an incoming SyncHdr.
 */
public final class SyncmlConstants {
    public static final VerDtd VER_DTD_1 = new VerDtd("1.0");
    public static final VerDtd VER_DTD_2 = new VerDtd("1.1");
    public static final VerDtd VER_DTD_3 = new VerDtd("1.2");

    public static final ProtocolVersion VER_PROTO_1 = new ProtocolVersion("SyncML/1.0");
    public static final ProtocolVersion VER_PROTO_2 = new ProtocolVersion("SyncML/1.1");
    public static final ProtocolVersion VER_PROTO_3 = new ProtocolVersion("DM/1.0");
    public static final ProtocolVersion VER_PROTO_4 = new ProtocolVersion("DM/1.1");
    public static final ProtocolVersion VER_PROTO_5 = new ProtocolVersion("DM/1.2");

    /**
     * Private so the class is never instantiated.
     */
    private SyncmlConstants() {
    }
}
