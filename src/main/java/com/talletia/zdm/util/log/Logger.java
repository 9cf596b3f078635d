/*
 * Static logging front end with three levels: error at 0, info at 2 and debug at 3. A message goes
 * out only when its level does not exceed the threshold, which starts at 3. Variants that take an
 * object prefix the object's simple class name plus the calling method and line. Tagged variants
 * prefix the tag instead. Formatted lines go to the installed LogListener when there is one,
 * otherwise to standard output with a timestamp. All state sits in static fields shared by every
 * caller, and configure replaces it.
 */
package com.talletia.zdm.util.log;

import java.util.Date;

public class Logger
{
    private static int level = 3;

    private static LogListener listener;

    private static Logger instance;

    /**
     * Frame 0 of a fresh Throwable is this method and frame 1 is the public Logger method that
     * called it, so frame 2 is the code that called Logger, giving text such as ' : onCreate :
     * 42'. It must be called directly from those public methods, or the wrong frame is read.
     */
    private static String getCallerInfo()
    {
        StringBuffer info = new StringBuffer();
        StackTraceElement[] ste = new Throwable().getStackTrace();
        info.append(" : ").append(ste[2].getMethodName()).append(" : ").append(ste[2].getLineNumber());
        return info.toString();
    }

    private static void print(int lev, String label, String content)
    {
        // Higher numbers are more verbose. With level set to 2, error (0) and info (2) pass, while
        // debug (3) returns here.
        if (level < lev)
        {
            return;
        }

        try
        {
            // With a listener installed, the line goes only to the listener, without the timestamp
            // that console output gets.
            if (listener != null)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("[").append(label).append("] ").append(content);
                listener.write(lev, sb.toString());
                return;
            }

            Date date = new Date();
            System.out.print(date.toString());
            System.out.print(" [" + label + "] ");
            System.out.println(content);
        }
        catch(Exception e)
        {
            // Exceptions from the listener or the console are printed here instead of reaching the
            // logging caller.
            e.printStackTrace();
        }
    }

    /**
     * The new listener is flushed as soon as it is installed. Passing null sends later output back
     * to standard output.
     */
    public static void configure(LogListener listen, int logLevel)
    {
        listener = listen;
        if(listener != null) {
            listener.flush();
        }
        level = logLevel;
    }

    public static void error(Object obj, String content)
    {
        StringBuffer label = new StringBuffer();
        label.append("[").append(obj.getClass().getSimpleName()).append(Logger.getCallerInfo()).append("] ")
                .append(content);

        print(0, "ERROR", label.toString());
    }

    public static void errorWithThrowable(Object obj, String content, Throwable e) {
        StringBuffer label = new StringBuffer();
        label.append("[").append(obj.getClass().getSimpleName()).append(Logger.getCallerInfo()).append("] ")
        .append(content);
        print(0, "ERROR", label.toString());
        // The stack trace is sent as a second ERROR line, so a listener receives it as a separate
        // write.
        print(0, "ERROR", StackTraceUtil.getStackTrace(e));
    }

    public static void error(String content)
    {
        print(0, "ERROR", content);
    }

    public static void errorTaggedWithThrowable(String tag, String content, Throwable e)
    {
        StringBuffer label = new StringBuffer();
        // Unlike errorWithThrowable, this also appends the exception's toString in parentheses to
        // the message line.
        label.append("[").append(tag).append("] ").append(content).append("(")
        .append(e.toString())
        .append(")");
        print(0, "ERROR", label.toString());
        print(0, "ERROR", StackTraceUtil.getStackTrace(e));
    }

    public static void info(Object obj, String content)
    {
        StringBuffer label = new StringBuffer();
        // The object and tag forms of info end the message with a newline, which the debug and
        // error forms do not add.
        label.append("[").append(obj.getClass().getSimpleName()).append(Logger.getCallerInfo())
                .append("] ").append(content).append("\n");
        print(2, "INFO ", label.toString());
    }

    public static void info(String content)
    {
        print(2, "INFO ", content);
    }

    public static void infoTagged(String tag, String content)
    {
        StringBuffer label = new StringBuffer();
        label.append("[").append(tag).append("] ").append(content).append("\n");
        print(2, "INFO ", label.toString());
    }

    public static void debug(Object obj, String content)
    {
        StringBuffer label = new StringBuffer();
        label.append("[").append(obj.getClass().getSimpleName()).append(Logger.getCallerInfo()).append("] ")
                .append(content);
        print(3, "DEBUG", label.toString());
    }

    public static void debug(String content)
    {
        print(3, "DEBUG", content);
    }

    public static void debugTagged(String tag, String content)
    {
        StringBuffer label = new StringBuffer();
        label.append("[").append(tag).append("] ").append(content);
        print(3, "DEBUG", label.toString());
    }
}
