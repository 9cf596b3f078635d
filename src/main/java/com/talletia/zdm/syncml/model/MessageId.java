package com.talletia.zdm.syncml.model;

/**
 * SyncML CmdID / MsgID value.
 */
public class MessageId extends StringValue {

    public MessageId(String value) {
        super(value);
    }
}
