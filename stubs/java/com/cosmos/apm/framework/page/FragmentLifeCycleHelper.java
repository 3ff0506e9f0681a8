/*
 * Stand-in for the maker's APM library (com.cosmos.apm.framework.page), which no registry serves.
 * It passes the created, resumed, paused and destroyed events of the platform fragments
 * (android.app.Fragment) in the app's activities to the registered callbacks.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class FragmentLifeCycleHelper {

    public static void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks callbacks) {
        Application application = currentApplication();
        if (application == null) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                                callbacks.onFragmentCreated(fm, f, savedInstanceState);
                            }

                            @Override
                            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                                callbacks.onFragmentResumed(fm, f);
                            }

                            @Override
                            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                                callbacks.onFragmentPaused(fm, f);
                            }

                            @Override
                            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                                callbacks.onFragmentDestroyed(fm, f);
                            }
                        }, true);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The process's Application, as the platform's ActivityThread holds it.
     */
    public static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
