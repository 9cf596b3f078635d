package com.talletia.zdm.command;

public class DmException extends com.talletia.zdm.engine.DmException {
    public DmException(String aMessage) {
        super(aMessage);
    }

    public DmException(String aMessage, Throwable aTrouble) {
        super(aMessage, aTrouble);
    }

    public DmException(String aMessage, Object[] args) {
        super(aMessage, args);
    }
}
