/*
 * Loads the native library when the class is initialized, registers a crash callback with it, and
 * turns each reported native crash into a CrashReporter handed to CollectorDispatcher. The static
 * initializer sets nativeLoaded, which init and crashNative check before calling any native
 * method. A crash passes from the callback in init through dispatchNativeCrash, onNativeCrash and
 * collectCrashInfo. The reporter's dumpStack copies the native dump file and writes a JSON
 * snapshot of JVM thread stacks into the report directory. RifleState.userStrategy must be set
 * before init runs, since init reads it without a null check.
 */
package com.mm.rifle;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCollector {

    /**
     * Written only by the static initializer; it stays false if neither loader succeeds, and then
     * init and crashNative log an error and return.
     */
    public static boolean nativeLoaded = false;



    static {
        synchronized (NativeCollector.class) {
            if (!nativeLoaded) {
                boolean loaded = false;
                //先尝试用户提供的loader
                if (RifleState.userStrategy != null &&
                        RifleState.userStrategy.getLibraryLoader() != null) {
                    // A user loader that returns false or throws falls through to
                    // System.loadLibrary, so both failures are handled alike.
                    try {
                        loaded = RifleState.userStrategy.getLibraryLoader().accept("rifle");
                    } catch (Throwable thr) {
                        ConsoleLogger.error("diy library loader load lib error");
                        ConsoleLogger.printStackTrace(thr);
                    }
                }

                //再尝试系统提供的loader
                if (!loaded) {
                    try {
                        // Throwable is caught, which covers UnsatisfiedLinkError when the library
                        // is absent, so class initialization does not fail.
                        System.loadLibrary("rifle");
                        loaded = true;
                    } catch (Throwable thr) {
                        ConsoleLogger.error("system loader load lib error, compile native lib first");
                        ConsoleLogger.printStackTrace(thr);
                    }
                }

                nativeLoaded = loaded;
            }
        }
    }

    public static void init() {

        if (!nativeLoaded) {
            ConsoleLogger.error("can not init native collector, compile native lib first");
            return;
        }

        // Rifle.init sets appVersion and replaces a null strategy with a default before calling
        // here, so both are ready by this point.
        nativeInit(RifleState.appVersion, new NativeCrashCallback() {
            @Override
            public void onCrash(final NativeCrashDescriptor descriptor) {
                // Errors thrown while dispatching go to CrashUtils.handleThrowable, and only those
                // it reports as unhandled are rethrown from onCrash.
                try {
                    dispatchNativeCrash(descriptor);
                } catch (Throwable thr) {
                    //未被处理的异常继续抛出
                    if (!CrashUtils.handleThrowable(thr)) {
                        throw thr;
                    }
                }
            }
        }, RifleState.userStrategy.isConsumeCrash(), RifleState.userStrategy.isNativePrintOtherThread());
    }

    public static void onNativeCrash(NativeCrashDescriptor descriptor) {
        // descriptor.toString() is called unguarded, so a null descriptor throws here, before any
        // collection starts.
        ConsoleLogger.error("here is jvm, native crash receiver, info: %s", descriptor.toString());

        //发起crash
        long begTime = System.currentTimeMillis();
        // The logged cost is the wall-clock milliseconds spent in collectCrashInfo.
        collectCrashInfo(descriptor);
        ConsoleLogger.info("handle native crash cost time: %d", System.currentTimeMillis() - begTime);
    }

    //收集crash信息
    public static void collectCrashInfo(final NativeCrashDescriptor descriptor) {
        // Builds a reporter over the captured descriptor; getStack returns a fixed text because
        // the stacks themselves go into the files that dumpStack writes.
        CollectorDispatcher.getInstance().dispatch(new CrashReporter() {
            @Override
            public CrashCallback getCrashCallback() {
                UserStrategy strategy = RifleState.userStrategy;
                // Reads the strategy at call time and tolerates null, unlike init.
                return strategy == null ? null : strategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                return "native crash";
            }

            @Override
            public String getThreadName() {
                return descriptor.getThreadName();
            }

            @Override
            public String getThreadId() {
                // Concatenating with an empty string turns the int id into text, for example 1234
                // into "1234".
                return descriptor.getThreadId() + "";
            }

            @Override
            public void onBasicInfoCollect(BasicInfo info) {
            }

            @Override
            public boolean dumpStack(File destDir) {

                try {
                    ConsoleLogger.info("native collector, start dump native stack  --->");
                    // The native dump is copied as stack.dmp; on failure destDir is deleted and
                    // false returned, so no partial report is left.
                    CrashUtils.copyFile(new File(descriptor.getDumpFilePath()), new File(destDir, "stack.dmp"));
                } catch (IOException ioErr) {
                    ConsoleLogger.printStackTrace(ioErr);
                    CrashUtils.deleteRecursively(destDir);
                    return false;
                }

                ConsoleLogger.info("native collector, start dump java stack --->");

                // Set when a live thread's name equals the descriptor's thread name; matching is
                // by name, so every thread with that name is marked as a crash thread.
                boolean findThread = false;
                JSONArray threadInfoArray = new JSONArray();

                // The snapshot is taken now, during collection, so it shows where each thread is
                // at dump time, including the collecting thread.
                Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
                for (Map.Entry<Thread, StackTraceElement[]> stackInfo : stackTraceMap.entrySet()) {

                    final Thread thread = stackInfo.getKey();

                    // A null descriptor thread name never matches, so every thread takes the other
                    // branch and jvm.dmp is not written.
                    if (descriptor.getThreadName() != null && descriptor.getThreadName().equals(thread.getName())) {
                        findThread = true;
                        JSONObject jsonObject = new JSONObject();
                        try {
                            //得到问题线程的线程信息
                            jsonObject.put("threadName", thread.getName());
                            jsonObject.put("threadId", thread.getId());

                            //得到问题线程的堆栈
                            JSONArray stackList = new JSONArray();
                            // lineId counts frames from 1 at the top of the stack, so a
                            // three-frame stack gives lineIds 1, 2 and 3.
                            int lineId = 1;
                            for (StackTraceElement traceElement : stackInfo.getValue()) {
                                JSONObject lineObject = new JSONObject();
                                lineObject.put("lineId", lineId);
                                lineObject.put("line", traceElement.toString());
                                stackList.put(lineObject);

                                lineId++;
                            }

                            // isCrashThread is 1 for a name match and 0 for every other thread.
                            jsonObject.put("isCrashThread", 1);
                            jsonObject.put("stackList", stackList);

                            threadInfoArray.put(jsonObject);

                        } catch (JSONException e) {
                            // A JSON error drops only this thread's entry, and the loop goes on.
                            ConsoleLogger.printStackTrace(e);
                        }
                    } else {
                        //得到其他线程
                        try {
                            // Other threads with a null or empty stack are skipped, while a
                            // matched thread is kept even when its stack is empty.
                            final StackTraceElement[] currentThreadStack = stackInfo.getValue();
                            //跳过没有堆栈的线程
                            if (currentThreadStack != null && currentThreadStack.length != 0) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("threadName", thread.getName());
                                jsonObject.put("threadId", thread.getId());
                                JSONArray stackList = new JSONArray();
                                int lineId = 1;
                                for (StackTraceElement traceElement : stackInfo.getValue()) {
                                    JSONObject lineObject = new JSONObject();
                                    lineObject.put("lineId", lineId);
                                    lineObject.put("line", traceElement.toString());
                                    stackList.put(lineObject);

                                    lineId++;
                                }
                                jsonObject.put("isCrashThread", 0);
                                jsonObject.put("stackList", stackList);
                                threadInfoArray.put(jsonObject);
                            }

                        } catch (JSONException e2) {
                            ConsoleLogger.printStackTrace(e2);
                        }
                    }
                }

                // jvm.dmp is written only when the crash thread was found; otherwise the report
                // holds just stack.dmp and still returns true.
                if (findThread) {
                    try {
                        CrashUtils.writeFile(new File(destDir, "jvm.dmp"), threadInfoArray.toString());
                    } catch (IOException ioErr) {
                        ConsoleLogger.printStackTrace(ioErr);
                        CrashUtils.deleteRecursively(destDir);
                        return false;
                    }
                }

                ConsoleLogger.info("native collector, finish dump stack --->");
                return true;
            }

            @Override
            public boolean shortUpload() {
                return true;
            }

            @Override
            public int getType() {
                // Reports the NATIVE code, 2.
                return CrashType.NATIVE.getValue();
            }

            @Override
            public void handleError(String msg) {
                ConsoleLogger.error(msg);
            }
        });

    }

    public static native void nativeInit(String versionName, NativeCrashCallback callback,
                                          boolean consumeCrash, boolean nativePrintOtherThread);

    public static native void nativeCrash();//test

    public static void crashNative() {
        // Without this guard, calling the unlinked native method would throw UnsatisfiedLinkError.
        if (!nativeLoaded) {
            ConsoleLogger.error("can not init native collector, compile native lib first");
            return;
        }

        nativeCrash();
    }

    /**
     * The callback registered in init calls this, and it forwards straight to onNativeCrash.
     */
    public static void dispatchNativeCrash(NativeCrashDescriptor descriptor){
        onNativeCrash(descriptor);
    }
}
