/*
 * Static holder for process-wide settings (context, app version, channel, user strategy,
 * initialized and enabled flags) and the shared DumpHelper and LogBuffer instances.
 */
package com.mm.rifle;

import android.content.Context;

public class RifleState {
    public static volatile boolean initialized = false;
    public static Context appContext;
    public static String appVersion;
    public static String channel;
    public static UserStrategy userStrategy;
    public static boolean enabled;

    public static DumpHelper helper = new DumpHelper();
    public static LogBuffer logBuffer = new LogBuffer();
}
