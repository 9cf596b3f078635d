package com.talletia.zdm.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Formats a throwable's stack trace as text for the log.
 */
public final class StackTraceUtil {
    private StackTraceUtil() {
    }

    public static String getStackTrace(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
