/*
 * Sends Logger output to Android logcat at debug level under the tag "ZDMAPP"; enable installs it.
 * The level argument is ignored.
 */
package com.talletia.zdm.download.description;

import android.util.Log;

import com.talletia.zdm.util.log.LogListener;
import com.talletia.zdm.util.log.Logger;

public class DebugLogger implements LogListener {

    public static void enable() {
        Logger.configure(new DebugLogger(), Log.DEBUG);
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int level, String logdata) {
        Log.d("ZDMAPP", logdata);
    }
}
