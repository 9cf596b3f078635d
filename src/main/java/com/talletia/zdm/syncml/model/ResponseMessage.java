/*
 * Holds a SyncBody: the commands copied in order from the constructor array (none for a null
 * array) and the Final flag. isLast, hasFinal and isFinal all report that flag.
 */
package com.talletia.zdm.syncml.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * &lt;SyncBody&gt;: the commands and the Final flag (the last message of a package).
 */
public class ResponseMessage {
    private final ArrayList<SyncCommand> commands = new ArrayList<SyncCommand>();
    private final boolean isFinal;

    public ResponseMessage(SyncCommand[] commands, boolean isFinal) {
        if (commands != null) {
            this.commands.addAll(Arrays.asList(commands));
        }
        this.isFinal = isFinal;
    }

    /**
     * Returns the live list, so changes made through it show in this message.
     */
    public ArrayList<SyncCommand> getCommands() {
        return commands;
    }

    public boolean isLast() {
        return isFinal;
    }

    public boolean hasFinal() {
        return isFinal;
    }

    public Boolean isFinal() {
        return isFinal;
    }
}
