package com.mm.rifle;

import android.util.Log;

/**
 * The library's console lines: logcat under one tag, or the app's ICrashLog once one is set. The
 * library's own lines print only while init's enabled flag is on; the *WithTag methods carry
 * RifleLog's lines, which RifleLog itself decides to print.
 */
public class ConsoleLogger {
    public static final String TAG = "Rifle";

    /**
     * When set, it takes every line in place of logcat, tagged ones included.
     */
    public static ICrashLog logger;

    public static void log(String format, Object... args) {
        print(Log.DEBUG, format, args);
    }

    public static void info(String format, Object... args) {
        print(Log.INFO, format, args);
    }

    public static void error(String format, Object... args) {
        print(Log.ERROR, format, args);
    }

    public static void logErrorFormat(String format, Object... args) {
        print(Log.ERROR, format, args);
    }

    public static void logError(String message) {
        print(Log.ERROR, message);
    }

    public static void logThrowable(Throwable t) {
        print(Log.ERROR, Log.getStackTraceString(t));
    }

    public static void printStackTrace(Throwable t) {
        logThrowable(t);
    }

    /**
     * The *WithTag methods go straight to write and skip the enabled check in print.
     */
    public static void debugWithTag(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void infoWithTag(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void warnWithTag(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void errorWithTag(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    /**
     * Formats only when arguments are given, so a lone message may hold a literal '%'.
     */
    public static void print(int priority, String format, Object... args) {
        // A null format prints nothing, even when args are given.
        if (!RifleState.enabled || format == null) {
            return;
        }
        write(priority, TAG, args == null || args.length == 0 ? format : String.format(format, args));
    }

    public static void write(int priority, String tag, String message) {
        // Read once into a local so a concurrent change of logger cannot leave a null between the
        // check and the call.
        ICrashLog sink = logger;
        if (sink != null) {
            sink.log(priority, tag, message);
        } else {
            Log.println(priority, tag, message);
        }
    }
}
