/*
 * Checked exception for the command layer; one constructor formats its message with MessageFormat
 * from a pattern and arguments.
 */
package com.talletia.zdm.command;

public class DmException extends Exception {
    public DmException(String aMessage) {
        super(aMessage);
    }

    public DmException(String aMessage, Throwable aTrouble) {
        super(aMessage, aTrouble);
    }

    public DmException(String aMessage, Object[] args) {
        super(java.text.MessageFormat.format(aMessage, args));
    }
}
