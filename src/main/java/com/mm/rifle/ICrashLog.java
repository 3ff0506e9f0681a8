package com.mm.rifle;

/**
 * Receives the library's console lines once an app has handed it to {@link Rifle#setLogger}.
 */
public interface ICrashLog {

    /**
     * @param priority one of android.util.Log's priorities (Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR)
     * @param tag      the library's tag, or the tag given to RifleLog
     * @param message  the line
     */
    void log(int priority, String tag, String message);
}
