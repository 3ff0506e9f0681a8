/*
 * Stand-in for the maker's APM library (com.cosmos.apm.framework.page), which no registry serves:
 * the fragment events that FragmentLifeCycleHelper passes on, with the fragment manager and the
 * fragment as the two Objects. Each method does nothing; a subclass overrides what it needs.
 */
package com.cosmos.apm.framework.page;

import android.os.Bundle;

public abstract class FragmentLifecycleCallbacks {

    public void onFragmentCreated(Object fragmentManager, Object fragment, Bundle savedInstanceState) {
    }

    public void onFragmentResumed(Object fragmentManager, Object fragment) {
    }

    public void onFragmentPaused(Object fragmentManager, Object fragment) {
    }

    public void onFragmentDestroyed(Object fragmentManager, Object fragment) {
    }
}
