package com.talletia.zdm.engine.util;

import com.talletia.zdm.util.id.IdGenerator;

/**
 * MsgID counter of a session: clear() + start() begin at 1, reset() (called at each state-machine
 * tick) moves to the next message.
 */
public class SimpleIdGenerator implements IdGenerator {

    private long mCounter;

    @Override
    public synchronized String nextId() {
        mCounter++;
        return String.valueOf(mCounter);
    }

    @Override
    public synchronized void reset() {
        mCounter++;
    }

    @Override
    public synchronized void clear() {
        mCounter = 0;
    }

    @Override
    public synchronized String currentId() {
        return String.valueOf(mCounter);
    }
}
