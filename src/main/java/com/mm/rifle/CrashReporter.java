/*
 * Describes one crash: its type, thread id and name, stack text, a stack dump into a folder, error
 * handling, callback and upload mode.
 */
package com.mm.rifle;

import java.io.File;

/**
 * Collector
 * 收集器
 */
public interface CrashReporter
{
    int getType();

    String getThreadId();

    String getThreadName();
    /**
     * 将堆栈写入目录
     *
     * @param dumpFolder 目录
     */
    boolean dumpStack(File dumpFolder);

    String getStack();

    void handleError(String message);

    CrashCallback getCrashCallback();

    boolean shortUpload();

    void onBasicInfoCollect(final BasicInfo basicInfo);
}
