/*
 * One-method interface; NativeCollector.init hands an implementation to nativeInit.
 */
package com.mm.rifle;

public interface NativeCrashCallback {

    void onCrash(NativeCrashDescriptor descriptor);
}
