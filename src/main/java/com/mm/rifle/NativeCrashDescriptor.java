/*
 * Plain holder of a native crash's dump file path, thread name and thread id, which
 * NativeCollector reads while building its report.
 */
package com.mm.rifle;

public class NativeCrashDescriptor {

    public String dumpFilePath;
    public String threadName;
    public int threadId;

    public String getDumpFilePath() {
        return dumpFilePath;
    }

    public String getThreadName() {
        return threadName;
    }

    public int getThreadId() {
        return threadId;
    }

    @Override
    public String toString() {
        // Puts each field on its own line for the error log in onNativeCrash.
        return "\n" +
                "NativeCrashDescriptor{" +
                "\ndumpFilePath='" + dumpFilePath + '\'' +
                "\n" +
                ", threadName='" + threadName + '\'' +
                "\n" +
                ", threadId=" + threadId +
                "\n" +
                '}';
    }
}
