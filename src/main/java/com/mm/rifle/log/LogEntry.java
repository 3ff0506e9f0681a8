package com.mm.rifle.log;

/**
 * One line buffered by LogBuffer until it is written to a log file.
 */
public class LogEntry {
    public final String message;
    public final String tag;
    /**
     * All fields are final and set once in the constructor; an entry never changes afterwards.
     */
    public final long time;

    public LogEntry(String message, String tag, long time) {
        this.message = message;
        this.tag = tag;
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public String getTag() {
        return tag;
    }

    public long getTime() {
        return time;
    }
}
