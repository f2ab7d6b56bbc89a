/*
 * Static logging front end over android.util.Log with info, debug, error and warn levels, all
 * silent until enable is called. Each public method returns at once while logging is off;
 * otherwise it picks its level's writer and hands the message to a recursive splitter that writes
 * it as several entries when it is long. Overloads without a tag use DebugConfig.CONTEXT_TAG, and
 * overloads taking an exception append its toString, so that argument must not be null.
 */
package com.bratedex.core;

import android.util.Log;

public class TitanLogger {
    /**
     * Lets every level share the same splitting code, differing only in which Log method writes
     * each piece.
     */
    private interface LogFunc {
        public void log(String tag, String msg);
    }

    private static final LogFunc _i = new LogFunc() {
        @Override
        public void log(String tag, String msg) {
            Log.i(tag, msg);
        }
    };

    private static final LogFunc _d = new LogFunc() {
        @Override
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }
    };

    private static final LogFunc _e = new LogFunc() {
        @Override
        public void log(String tag, String msg) {
            Log.e(tag, msg);
        }
    };

    private static final LogFunc _w = new LogFunc() {
        @Override
        public void log(String tag, String msg) {
            Log.w(tag, msg);
        }
    };

    /**
     * Off by default and static, so enable and disable apply to every caller in the process.
     */
    private static boolean loggingEnabled = false;


    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void enable() {
        loggingEnabled = true;
    }

    public static void disable() {
        loggingEnabled = false;
    }

    public static void exception(Exception ex) {
        if (!loggingEnabled) return;
        log(_e, DebugConfig.CONTEXT_TAG, ex.toString());
    }
    public static void exception(String tag, Exception ex) {
        if (!loggingEnabled) return;
        log(_e, tag, ex.toString());
    }
    public static void warn(String msg) {
        if (!loggingEnabled) return;
        log(_w, DebugConfig.CONTEXT_TAG, msg);
    }
    public static void warn(String tag, String msg) {
        if (!loggingEnabled) return;
        log(_w, tag, msg);
    }
    public static void warn(String tag, String msg, Exception ex) {
        if (!loggingEnabled) return;
        log(_w, tag, msg + " Exception : " + ex.toString());
    }
    public static void debug(String msg) {
        if (!loggingEnabled) return;
        log(_d, DebugConfig.CONTEXT_TAG, msg);
    }
    public static void debug(String tag, String msg) {
        if (!loggingEnabled) return;
        log(_d, tag, msg);
    }
    public static void debug(String tag, String msg, Exception ex) {
        if (!loggingEnabled) return;
        log(_d, tag, msg + " Exception : " + ex.toString());
    }
    public static void error(String msg) {
        if (!loggingEnabled) return;
        log(_e, DebugConfig.CONTEXT_TAG, msg);
    }
    public static void error(String tag, String msg) {
        if (!loggingEnabled) return;
        log(_e, tag, msg);
    }
    public static void error(String tag, String msg, Exception ex) {
        if (!loggingEnabled) return;
        log(_e, tag, msg + " Exception : " + ex.toString());
    }
    public static void info(String msg) {
        if (!loggingEnabled) return;
        log(_i, DebugConfig.CONTEXT_TAG, msg);
    }
    public static void info(String tag, String msg) {
        if (!loggingEnabled) return;
        log(_i, tag, msg);
    }
    public static void info(String tag, String msg, Exception ex) {
        if (!loggingEnabled) return;
        log(_i, tag, msg + " Exception : " + ex.toString());
    }
    // Splits long messages into chunks of at most 4000 characters, preferably at a line break.
    private static void log(LogFunc func, String tag, String msg) {
        // Ends the recursion once the remaining text is empty, and an empty message writes
        // nothing.
        if (msg.length() == 0) return;

        int chunkSize = 4000;
        int max = Math.min(msg.length(), chunkSize);

        // Example: 10000 characters with no line breaks are written as 4000, 4000 and 2000; with a
        // newline at index 3500, the first entry holds 3500 characters and the next begins with
        // that newline.
        int lastNewLinePos = msg.substring(0, max).lastIndexOf('\n');

        // A newline at index 0 is ignored, because max would become 0 and the call below would
        // recurse on the same text forever.
        if(lastNewLinePos > 0)
            max = lastNewLinePos;

        func.log(tag, msg.substring(0, max));
        // Recursion depth grows with message length, about one call per 4000 characters.
        log(func, tag, msg.substring(max));
    }
}
