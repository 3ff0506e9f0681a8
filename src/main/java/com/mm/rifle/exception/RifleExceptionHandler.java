/*
 * Describes a reported exception to CollectorDispatcher. It dumps thread's stack with callStack
 * through JavaCrashHandler, always asks for a short upload, and adds the exception type and the
 * calling thread's name to the facts. thread and callThread are kept apart, so the report can name
 * both the thread it describes and the thread that reported it.
 */
package com.mm.rifle.exception;

import android.util.Log;

import com.mm.rifle.BasicInfo;
import com.mm.rifle.ConsoleLogger;
import com.mm.rifle.CrashCallback;
import com.mm.rifle.CrashReporter;
import com.mm.rifle.JavaCrashHandler;
import com.mm.rifle.RifleState;
import com.mm.rifle.UserStrategy;

import java.io.File;

/**
 * The CrashReporter of a reported exception: its report goes to the "exception" folder, with the
 * stack of callStack.
 */
public class RifleExceptionHandler implements CrashReporter {
    public final Thread thread;
    public final Thread callThread;
    public final RifleException exception;
    public final Throwable callStack;

    public RifleExceptionHandler(Thread thread, Thread callThread, RifleException exception, Throwable callStack) {
        this.thread = thread;
        this.callThread = callThread;
        this.exception = exception;
        this.callStack = callStack;
    }

    @Override
    public int getType() {
        // 3 is the "exception" folder of CrashUtils.getCrashTypeDir.
        return 3;
    }

    @Override
    public String getThreadId() {
        // Gives the thread id as a decimal string.
        return thread.getId() + "";
    }

    @Override
    public String getThreadName() {
        return thread.getName();
    }

    @Override
    public boolean dumpStack(File dumpFolder) {
        // A false result makes the dispatcher delete the folder and call handleError.
        return JavaCrashHandler.dumpJavaStack(dumpFolder, thread, callStack, null);
    }

    @Override
    public String getStack() {
        return Log.getStackTraceString(callStack);
    }

    @Override
    public void handleError(String message) {
        // Goes through ConsoleLogger, so the message prints only while init's enabled flag is on.
        ConsoleLogger.logError(message);
    }

    @Override
    public CrashCallback getCrashCallback() {
        UserStrategy strategy = RifleState.userStrategy;
        // Null until a strategy is set; the dispatcher then skips the callback.
        return strategy == null ? null : strategy.getCrashCallback();
    }

    @Override
    public boolean shortUpload() {
        // Because this is always true, the zip is posted at once whenever a server address is set.
        return true;
    }

    @Override
    public void onBasicInfoCollect(BasicInfo basicInfo) {
        basicInfo.put("exceptionType", exception.getType().name());
        basicInfo.put("callThreadName", callThread.getName());
    }
}
