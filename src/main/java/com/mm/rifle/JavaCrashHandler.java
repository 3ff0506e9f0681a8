/*
 * Installs a process-wide uncaught-exception handler that records a Java crash and then passes it
 * to the default handler that existed before install, if any. Recording is normally done by a
 * helper thread started at install: the crashing thread fills two static slots, wakes the helper
 * through the monitor of the interned literal "RifleJavaDump" and waits up to five seconds.
 * Recording hands a CrashReporter to CollectorDispatcher; its dumpStack writes every live thread's
 * stack as JSON to jvm.dmp.
 */
package com.mm.rifle;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaCrashHandler
{
    /**
     * True means the crashing thread must record inline; the helper clears it just before waiting
     * and sets it back only if interrupted. All shown reads and writes of it happen under the
     * "RifleJavaDump" monitor.
     */
    public volatile static boolean dumpEnabled = true;
    /**
     * Previous default handler, captured at install and called after recording so the earlier
     * handling still runs.
     */
    public static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Handoff slots for the thread and throwable: filled by the crashing thread, read by the
     * helper after it wakes.
     */
    public static Thread crashThread;
    public static Throwable crashThrowable;

    public static void install()
    {
        // Read before the replacement is set, so the chained call at the end cannot loop back into
        // this handler.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 单独给一个线程处理数据落盘
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Every "RifleJavaDump" literal is one interned String, so this block and the
                // handler share a monitor. Clearing the flag and entering wait() both happen while
                // holding it, so a handler holding the monitor cannot see the flag cleared before
                // the helper has reached wait(). The helper waits once, so it records at most one
                // crash.
                synchronized ("RifleJavaDump")
                {
                    try
                    {
                        setDumpEnabled(false);
                        "RifleJavaDump".wait();
                        ConsoleLogger.log("dump thread run");
                        // Empty slots mean nothing was handed off; notifyAll still releases any
                        // handler that is waiting.
                        if (getCrashThread() != null && getCrashThrowable() != null)
                        {
                            JavaCrashHandler.onUncaughtCrash(getCrashThread(),
                                    getCrashThrowable());
                        }
                        "RifleJavaDump".notifyAll();
                        ConsoleLogger.log("dump thread finish");
                    }
                    catch (InterruptedException e)
                    {
                        ConsoleLogger.logThrowable(e);
                        // Interrupted before any crash: switch back to inline recording.
                        setDumpEnabled(true);
                    }
                }
            }
        }).start();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                try
                {
                    synchronized ("RifleJavaDump")
                    {
                        // Inline path, taken before the helper starts waiting or after it was
                        // interrupted.
                        if (isDumpEnabled())
                            JavaCrashHandler.onUncaughtCrash(t, e);
                        else
                        {
                            // Handoff path: wait(5000) releases the monitor so the helper can run;
                            // the helper's notifyAll ends the wait early, otherwise the handler
                            // stops waiting after five seconds and passes the crash on.
                            setCrashThread(t);
                            setCrashThrowable(e);
                            "RifleJavaDump".notifyAll();
                            try
                            {
                                "RifleJavaDump".wait(5000);
                            }
                            catch (InterruptedException ex)
                            {
                                ConsoleLogger.logThrowable(ex);
                            }
                            ConsoleLogger.log("finish handle exception");
                        }
                    }
                }
                catch (Throwable throwable)
                {
                    // Logged and swallowed so the previous handler below is still reached.
                    ConsoleLogger.logThrowable(throwable);
                }
                if (getDefaultHandler() != null)
                {
                    getDefaultHandler().uncaughtException(t, e);
                }
            }
        });
    }

    public static void onUncaughtCrash(Thread thread, Throwable throwable)
    {
        handleCrashSafely(thread, throwable);
    }

    /**
     * A failure while recording is logged, then dropped if CrashUtils.isRecoverable accepts it and
     * rethrown otherwise; on the inline path the handler's outer catch then logs it.
     */
    public static void handleCrashSafely(Thread thread, Throwable throwable)
    {
        try
        {
            recordCrash(thread, throwable);
        }
        catch (Throwable t)
        {
            ConsoleLogger.log("catch recycle crash");
            ConsoleLogger.logThrowable(t);
            if (CrashUtils.isRecoverable(t))
            {
                return;
            }
            throw t;
        }
    }

    public static void recordCrash(Thread thread, Throwable throwable)
    {
        ConsoleLogger.log("crash happened, fuck !!!", throwable.getMessage());
        long start = System.currentTimeMillis();

        dispatchCrash(thread, throwable);

        ConsoleLogger.log("dump java crash info cost time: %s",
                System.currentTimeMillis() - start);
    }

    /**
     * Wraps the thread and throwable in a CrashReporter for the CollectorDispatcher singleton; the
     * dump uses dumpJavaStack with no frame filter and the stack text comes from
     * Log.getStackTraceString.
     */
    public static void dispatchCrash(final Thread thread, final Throwable throwable)
    {
        CollectorDispatcher.getInstance().dispatch(new CrashReporter()
        {
            @Override
            public int getType()
            {
                return CrashType.JAVA.getValue();
            }

            @Override
            public String getThreadId()
            {
                return thread.getId() + "";
            }

            @Override
            public String getThreadName()
            {
                return thread.getName();
            }

            @Override
            public boolean dumpStack(File dumpFolder)
            {
                return dumpJavaStack(dumpFolder, thread, throwable, null);
            }

            @Override
            public String getStack()
            {
                return Log.getStackTraceString(throwable);
            }

            @Override
            public void handleError(String message)
            {
                ConsoleLogger.logError(message);
            }

            @Override
            public CrashCallback getCrashCallback()
            {
                // Null when no user strategy is set.
                UserStrategy strategy;
                if ((strategy = RifleState.userStrategy) == null)
                    return null;
                return strategy.getCrashCallback();
            }

            @Override
            public boolean shortUpload()
            {
                return true;
            }

            // Adds nothing to the basic info for Java crashes.
            @Override
            public void onBasicInfoCollect(BasicInfo basicInfo)
            {
            }
        });
    }

    /**
     * Left uncaught, this exception reaches the handler installed above.
     */
    public static void triggerTestCrash()
    {
        throw new RuntimeException("this crash is only for test");
    }

    /**
     * Writes dumpFolder/jvm.dmp as a JSON array: first the crashing thread (isCrashThread 1), then
     * every other live thread with a non-empty stack (isCrashThread 0), each with threadName,
     * threadId and a stackList of {lineId, line}. Only the crash thread's frames are filtered by
     * the filterName prefix. Returns false on a JSON or IO failure, true otherwise.
     */
    public static boolean dumpJavaStack(File dumpFolder, Thread crashThread, Throwable t, String filterName)
    {
        ConsoleLogger.log("start dump java stack");

        File file = new File(dumpFolder, "jvm.dmp");
        try
        {
            JSONArray jvmInfo = new JSONArray();

            JSONObject dumpObject = new JSONObject();
            dumpObject.put("threadName", crashThread.getName());
            dumpObject.put("threadId", crashThread.getId());
            dumpObject.put("isCrashThread", 1);
            // One lineId counter spans the whole cause chain and doubles as the 300-line cap.
            int id = 1;
            JSONArray crashStack = new JSONArray();

            StackTraceElement[] elements;
            Throwable crashT = null;
            Throwable throwable = t;
            // Walks t and each getCause(); a throwable with no frames adds nothing. Example: a
            // 5-frame exception caused by a 3-frame one gives lineIds 1-5, then 6 "Caused by:", 7
            // "Class:message", then frames 8-10.
            do
            {
                elements = throwable.getStackTrace();
                if (elements != null && elements.length > 0)
                {
                    // id still 1 means nothing is written yet, so no header goes before the first
                    // throwable with frames.
                    if (id != 1)
                    {
                        JSONObject el = new JSONObject();
                        el.put("lineId", id++);
                        el.put("line", "Caused by:");
                        crashStack.put(el);

                        el = new JSONObject();
                        el.put("lineId", id++);
                        el.put("line", throwable.getClass().getName() + ":" + throwable.getMessage());
                        crashStack.put(el);
                    }
                    for (StackTraceElement element : elements)
                    {
                        String line = element.toString();
                        // Skipped frames take no lineId, so numbering stays contiguous.
                        if (filterName == null || !line.startsWith(filterName))
                        {
                            JSONObject el = new JSONObject();
                            el.put("lineId", id);
                            el.put("line", line);
                            crashStack.put(el);
                            // Reaching 300 here means 299 frames are listed.
                            if (++id >= 300)
                            {
                                break;
                            }
                        }
                    }
                    // Truncation ends the chain walk: the marker takes the current id, crashT
                    // becomes this throwable and deeper causes are not listed.
                    if (id >= 300)
                    {
                        JSONObject el = new JSONObject();
                        el.put("lineId", id);
                        el.put("line", "too long be cutted!");
                        crashStack.put(el);
                        crashT = throwable;
                        break;
                    }
                    // After a full walk crashT is the deepest throwable that had frames.
                    crashT = throwable;
                }
            } while ((throwable = throwable.getCause()) != null);

            dumpObject.put("stackList", crashStack);
            // elements is the trace of the last throwable visited, so the crash fields are written
            // only when that trace is non-empty; crashName and crashMessage describe crashT.
            if (crashT != null && elements != null && elements.length > 0)
            {
                // With a filter, crashLine is the first frame not matching the prefix and is left
                // out when all match; without one it is the top frame.
                if (filterName != null)
                {
                    for (StackTraceElement e : elements)
                    {
                        String line;
                        if (!(line = e.toString()).startsWith(filterName))
                        {
                            dumpObject.put("crashLine", line);
                            break;
                        }
                    }
                }
                else
                {
                    dumpObject.put("crashLine", elements[0].toString());
                }
                dumpObject.put("crashName", crashT.getClass().getName());
                dumpObject.put("crashMessage", crashT.getMessage());
            }

            jvmInfo.put(dumpObject);

            // The crashing thread is matched by id and skipped, as it is already first in the
            // array.
            Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
            for (Thread thread : allStackTraces.keySet())
            {
                if (thread.getId() == crashThread.getId()) continue;

                StackTraceElement[] stackElements = allStackTraces.get(thread);
                if (stackElements == null || stackElements.length == 0)
                    continue;

                JSONObject otherDumpObject = new JSONObject();
                otherDumpObject.put("threadName", thread.getName());
                otherDumpObject.put("threadId", thread.getId());
                otherDumpObject.put("isCrashThread", 0);
                id = 1;

                JSONArray stackList = new JSONArray();
                for (StackTraceElement el : stackElements)
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lineId", id++);
                    jsonObject.put("line", el.toString());
                    stackList.put(jsonObject);

                    // Each thread restarts at 1 under the same cap: 299 frames, then a cut marker
                    // with lineId 300.
                    if (id >= 300)
                    {
                        JSONObject jo = new JSONObject();
                        jo.put("lineId", id++);
                        jo.put("line", "too long be cutted!");
                        stackList.put(jo);
                        break;
                    }
                }

                otherDumpObject.put("stackList", stackList);
                jvmInfo.put(otherDumpObject);
            }

            ConsoleLogger.log("start write java stack");

            CrashUtils.writeFile(file, jvmInfo.toString());

            ConsoleLogger.log("write java stack finish");
        }
        catch (JSONException e)
        {
            ConsoleLogger.logThrowable(e);
            return false;
        }
        catch (IOException e)
        {
            ConsoleLogger.logThrowable(e);
            // An IO failure deletes the whole dumpFolder; a JSON failure leaves it in place.
            CrashUtils.deleteRecursively(dumpFolder);
            return false;
        }
        return true;
    }

    /**
     * Like the other setters here, returns the value it assigned.
     */
    public static boolean setDumpEnabled(boolean dumpEnabled)
    {
        return JavaCrashHandler.dumpEnabled = dumpEnabled;
    }

    public static Thread getCrashThread()
    {
        return crashThread;
    }

    public static Throwable getCrashThrowable()
    {
        return crashThrowable;
    }

    public static boolean isDumpEnabled()
    {
        return dumpEnabled;
    }

    public static Thread setCrashThread(Thread crashThread)
    {
        return JavaCrashHandler.crashThread = crashThread;
    }

    public static Throwable setCrashThrowable(Throwable crashThrowable)
    {
        return JavaCrashHandler.crashThrowable = crashThrowable;
    }

    public static Thread.UncaughtExceptionHandler getDefaultHandler()
    {
        return defaultHandler;
    }
}
