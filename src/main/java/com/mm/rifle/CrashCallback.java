package com.mm.rifle;

/**
 * Base class with a no-op default, so subclasses override only what they need.
 */
public abstract class CrashCallback {

    /**
     * 错误回调
     * 注意：不能在异常线程直接操作主线程代码，可通过主线程的Handler转发
     * @param type  错误类型
     * @param causeMsg  错误信息
     */
    public void onCrashStart(CrashType type, String causeMsg) {
    }
}
