/*
 * Tracks which activities and fragments the app has created and which activity is current, from
 * Application activity callbacks and FragmentLifeCycleHelper fragment callbacks registered through
 * register. Created page names collect in a static set that is drained and passed to
 * PageHistoryUploader each time the app leaves the foreground. When the app stays in the
 * background for 30 seconds, the next return to the foreground calls
 * PageHistoryUploader.reportPending. With recordPageHistory on, each lifecycle step is also logged
 * through RifleLog.
 */
package com.mm.rifle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cosmos.apm.framework.page.FragmentLifeCycleHelper;
import com.cosmos.apm.framework.page.FragmentLifecycleCallbacks;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * @Desc 页面路径
 */
public class PageTracker
{
    /**
     * A set, so a page created many times is reported once per drain; adds and the drain log and
     * ignore any failure.
     */
    public static Set<String> pageNames = new HashSet<>();
    public static boolean recordPageHistory = false;
    public static WeakReference<Activity> currentActivityRef;

    /**
     * The context must yield an Application, and RifleState.userStrategy must already be set for
     * history logging to be turned on.
     */
    public static void register(Context context)
    {
        // Read once at registration; later changes to the strategy are not seen.
        recordPageHistory = RifleState.userStrategy != null &&
                RifleState.userStrategy.isRecordPageHistory();

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new ActivityLifecycleListener());

        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentCreated(Object o, Object f, Bundle savedInstanceState)
            {
                super.onFragmentCreated(o, f, savedInstanceState);
                if(f == null) return;
                // Fragments are named by class name, activities by CrashUtils.getPageName.
                String name = f.getClass().getName();

                try{
                    getPageNames().add(name);
                } catch (Throwable e) {
                    ConsoleLogger.logThrowable(e);
                }

                if(isRecordPageHistory())
                {
                    RifleLog.i("Rifle", "%s(%d)  %s", name, f.hashCode(), "Created");
                }
            }

            @Override
            public void onFragmentResumed(Object o, Object f)
            {
                super.onFragmentResumed(o, f);
                if(isRecordPageHistory())
                {
                    if(f == null) return;
                    String name = f.getClass().getName();
                    RifleLog.i("Rifle", "%s(%d)  %s", name, f.hashCode(), "Resumed");
                }
            }

            @Override
            public void onFragmentPaused(Object o, Object f)
            {
                super.onFragmentPaused(o, f);
                if(isRecordPageHistory())
                {
                    if(f == null) return;
                    String name = f.getClass().getName();
                    RifleLog.i("Rifle", "%s(%d)  %s", name, f.hashCode(), "Paused");
                }
            }

            @Override
            public void onFragmentDestroyed(Object o, Object f)
            {
                super.onFragmentDestroyed(o, f);
                if(isRecordPageHistory())
                {
                    if(f == null) return;
                    String name = f.getClass().getName();
                    RifleLog.i("Rifle", "%s(%d)  %s", name, f.hashCode(), "Destroyed");
                }
            }
        });
    }

    public static Set<String> getPageNames()
    {
        return pageNames;
    }

    public static boolean isRecordPageHistory()
    {
        return recordPageHistory;
    }

    /**
     * Returns a snapshot and empties the set, or null if copying fails.
     */
    public static String[] drainPageNames()
    {
        String[] result = null;
        try
        {
            result = pageNames.toArray(new String[]{});
            pageNames.clear();
        }
        catch (Throwable e)
        {
            ConsoleLogger.logThrowable(e);
        }
        return result;
    }

    public static Activity getCurrentActivity()
    {
        return currentActivityRef == null ? null : currentActivityRef.get();
    }

    public static WeakReference<Activity> setCurrentActivityRef(WeakReference<Activity> currentActivityRef) {
        PageTracker.currentActivityRef = currentActivityRef;
        return PageTracker.currentActivityRef;
    }


    /**
     * Nothing is uploaded when the drain is null or empty.
     */
    public static void reportPageHistory()
    {
        String[] pages;
        if((pages = drainPageNames()) == null || pages.length == 0)
            return;

        PageHistoryUploader.upload(pages);
    }

    public static void flushPageHistory()
    {
        reportPageHistory();
    }

    /**
     * startedCount counts started but not stopped activities: going from 0 to 1 means the app
     * entered the foreground, from 1 to 0 that it left. Its fields are touched only from lifecycle
     * callbacks and main-looper tasks.
     */
    public static final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks
    {
        public int startedCount;
        public boolean rebootCheckScheduled;
        public boolean reportOnEnter;
        public Handler mainHandler = new Handler(Looper.getMainLooper());
        public Runnable rebootCheckTask = new RebootReportTask(ActivityLifecycleListener.this);

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            String name = CrashUtils.getPageName(activity, false);

            if(activity == null) return;
            try{
                getPageNames().add(name);
            } catch (Throwable e) {
                ConsoleLogger.logThrowable(e);
            }

            if(isRecordPageHistory())
            {
                RifleLog.i("Rifle", "%s(%d)  %s", name, activity.hashCode(), "Created");
            }

        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            startedCount++;
            if(startedCount == 1)
            {
                // Returning within 30 seconds cancels the pending reboot check.
                ConsoleLogger.log("enter app");
                // 进入前台，停止监听重启还原
                if(rebootCheckScheduled)
                    mainHandler.removeCallbacks(rebootCheckTask);

                // A background stay of over 30 seconds set this flag; it is cleared before
                // reporting so the report runs once per such stay.
                if(this.reportOnEnter)
                {
                    this.reportOnEnter = false;
                    PageHistoryUploader.reportPending();
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            // Held weakly, so getCurrentActivity returns null once the activity is collected.
            setCurrentActivityRef(new WeakReference<>(activity));

            if(isRecordPageHistory())
            {
                String name = CrashUtils.getPageName(activity, false);
                if(activity == null) return;
                RifleLog.i("Rifle", "%s(%d)  %s", name, activity.hashCode(), "Resumed");
            }

        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            if(isRecordPageHistory())
            {
                String name = CrashUtils.getPageName(activity, false);
                if(activity == null) return;
                RifleLog.i("Rifle", "%s(%d)  %s", name, activity.hashCode(), "Paused");
            }

        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            startedCount--;
            if(startedCount == 0)
            {
                // Leaving the foreground uploads the page names gathered so far.
                ConsoleLogger.log("exit app");
                // 退出前台，上报页面历史
                flushPageHistory();

                // 离开超过30s 视为代码重启
                if(rebootCheckScheduled)
                    mainHandler.removeCallbacks(rebootCheckTask);

                // Any earlier check is cancelled above, so only one is pending. Example: leaving
                // at t=0 and returning at t=10 s cancels it; returning at t=45 s finds
                // reportOnEnter set at t=30 s and reports.
                rebootCheckScheduled = true;
                mainHandler.postDelayed(rebootCheckTask, 30 * 1000);

            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState){}

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            // With no current activity recorded, returns before the Destroyed log line.
            if(getCurrentActivityRef() == null) return;
            Activity currentActivity = getCurrentActivityRef().get();
            // Cleared only when the destroyed activity is the current one, so destroying a
            // background activity keeps the reference.
            if(currentActivity == activity)
            {
                setCurrentActivityRef(null);
            }
            if(isRecordPageHistory())
            {
                String name = CrashUtils.getPageName(activity, false);
                if(activity == null) return;
                RifleLog.i("Rifle", "%s(%d)  %s", name, activity.hashCode(), "Destroyed");
            }
        }


        /**
         * Static nested class holding an explicit listener reference; running it only arms the
         * report for the next foreground entry.
         */
        public static class RebootReportTask implements Runnable
        {
            private final ActivityLifecycleListener listener;

            public RebootReportTask(ActivityLifecycleListener listener)
            {
                this.listener = listener;
            }

            public void run()
            {
                ConsoleLogger.log("report code reboot next enter app");
                listener.rebootCheckScheduled = false;
                listener.reportOnEnter  = true;
            }
        }
    }

    public static WeakReference<Activity> getCurrentActivityRef()
    {
        return currentActivityRef;
    }
}
