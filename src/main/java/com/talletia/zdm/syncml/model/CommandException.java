package com.talletia.zdm.syncml.model;

/**
 * A SyncML message or command that cannot be assembled.
 */
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
