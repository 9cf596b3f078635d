package com.talletia.zdm.util.id;

/**
 * Counter of SyncML ids (CmdID in IdManager, MsgID in the session context).
 */
public interface IdGenerator {

    String nextId();

    void reset();

    String currentId();

    default String current() {
        return currentId();
    }

    default String getMessageId() {
        return currentId();
    }

    /** Back to no id. */
    default void clear() {
        reset();
    }

    /** The first id of a new session. */
    default void start() {
        nextId();
    }
}
