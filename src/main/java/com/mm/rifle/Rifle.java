package com.mm.rifle;

import android.content.Context;
import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionHandler;
import com.mm.rifle.exception.RifleExceptionType;
import com.mm.rifle.referee.RefereeMonitor;

/**
 * Public entry point. Every API except init and the test helpers is a no-op until init completes.
 */
public class Rifle {

    /**
     * The collection server's address that reports and page history are posted to, set before
     * init; with none set nothing is sent and what is pending stays.
     */
    public static String serverUrl;

    /**
     * 初始化崩溃收集系统
     * <p>
     * 主进程初始化请在：public void onCreate()
     * 子进程初始化请在：public void attachBaseContext(Context base)
     *
     * @param context
     * @param channel 自定义渠道
     */
    public static void init(Context context, String channel, boolean enabled) {
        Rifle.init(context, channel, enabled, null);
    }

    /**
     * 初始化崩溃收集系统
     * <p>
     * 主进程初始化请在：public void onCreate()
     * 子进程初始化请在：public void attachBaseContext(Context base)
     *
     * @param context
     * @param channel 自定义渠道
     * @param userStrategy 用户自定义设定
     */
    public static void init(Context context, String channel, boolean enable, UserStrategy userStrategy) {
        Rifle.init(context, channel, enable, userStrategy, CrashUtils.getCachedProcessName(context));
    }

    /**
     * 初始化崩溃收集系统
     * <p>
     * 主进程初始化请在：public void onCreate()
     * 子进程初始化请在：public void attachBaseContext(Context base)
     *
     * @param context
     * @param channel 自定义渠道
     * @param userStrategy 用户自定义设定
     * @param processName 仅在第三方需要进行切换processName的时候使用
     */
    public static void init(Context context, String channel, boolean enable, UserStrategy userStrategy,
             String processName) {
        // Repeat calls return at once, so the first call's strategy and channel win. The flag is
        // not synchronized, so concurrent first calls can both pass this check.
        if (RifleState.initialized) {
            return;
        }

        RifleState.appContext = context.getApplicationContext();
        String realProcessName = processName;

        // An empty or null name falls back to the detected process name.
        if(TextUtils.isEmpty(processName)){
            realProcessName = CrashUtils.getCachedProcessName(RifleState.appContext);
        }

        // Set before any collector starts, so task failures pass through crash handling.
        TaskExecutor.setExceptionFilter(new TaskExecutor.ExceptionFilter() {
            @Override
            public boolean filter(Throwable t) {
                return CrashUtils.handleThrowable(t);
            }
        });
        // The app's "name(code)" version, also passed to nativeInit.
        RifleState.appVersion = CrashUtils.getVersionString(RifleState.appContext, userStrategy);
        RifleState.enabled = enable;
        RifleState.helper.setStartTime(System.currentTimeMillis());
        RifleLog.setPrintConsole(enable);

        //register custom strategy
        if (userStrategy == null) {
            //if developers don't set user strategy, we will go default strategy
            RifleState.userStrategy = CrashUtils.createDefaultStrategy(RifleState.appContext);
        } else {
            RifleState.userStrategy = userStrategy;
        }

        if (RifleState.userStrategy.isEnableNativeCollector()) {
            NativeCollector.init();
        }

        if (RifleState.userStrategy.isEnableJavaCollector()) {
            JavaCrashHandler.install();
        }

        // Set only after the collectors start, so the guarded APIs stay off while init runs.
        RifleState.initialized = true;
        RifleState.channel = channel;

        RefereeMonitor.start();

        //用户信息暴露仅在主进程公开
        if(RifleState.appContext.getPackageName()
                .equals(realProcessName)){
            //load user info
            UserInfoStore.load();

            //开启页面监听
            PageTracker.register(RifleState.appContext);
        }

        PageHistoryUploader.upload();
    }

    /**
     * 设置日志回调
     *
     * @param consoleLogger
     */
    public static void setLogger(ICrashLog consoleLogger) {
        ConsoleLogger.logger = consoleLogger;
    }

    /**
     * 测试Native crash
     */
    public static void testNativeCrash() {
        NativeCollector.crashNative();
    }

    /**
     * 测试java crash
     */
    public static void testJavaCrash() {
       JavaCrashHandler.triggerTestCrash();
    }

    /**
     * 设置唯一的用户ID, App可以用不同的userId标示同一渠道的不同用户
     * @param userId
     */
    public static void setUserId(String userId) {

        if (!RifleState.initialized) {
            ConsoleLogger.info("set userId error, crash collector do not initialized");
            return;
        }

        // Blank or null IDs are stored as "unknown" rather than rejected.
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }

        RifleState.helper.setUserId(userId);
    }

    /**
     * 设置自定义的KV信息，App可以根据自己的需求进一步标示用户
     * @param key
     * @param value
     */
    public static void putUserKeyValue(final String key, final String value) {

        if (!RifleState.initialized) {
            ConsoleLogger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        RifleState.helper.putUserValue(key, value);
    }

    /**
     * 设置自定义的KV信息，App可以根据自己的需求进一步标示用户
     * @param key
     * @param value
     */
    public static void putUserKeyValue(final String key, final Number value) {

        if (!RifleState.initialized) {
            ConsoleLogger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        RifleState.helper.putUserNumber(key, value);
    }

    /**
     * 上报异常
     * @param throwable 具体异常
     */
    public static void reportException(Throwable throwable) {
        reportException(throwable, Thread.currentThread());
    }

    /**
     * 上报异常
     * @param throwable 具体异常
     * @param thread    异常发生的线程
     */
    public static void reportException(Throwable throwable, Thread thread) {
        RifleException exception = new RifleException.Builder(RifleExceptionType.JAVA)
                .build();
        reportException(exception, thread, throwable);
    }

    /**
     * 上报异常-通过{@link RifleException}传递crash
     * @param exception
     */
    public static void reportException(RifleException exception) {
        reportException(exception, Thread.currentThread());
    }

    /**
     * A fresh Throwable records the caller's stack at this point.
     */
    public static void reportException(RifleException exception, Thread thread) {
        //add default callStack throwable to trace something you want
        reportException(exception, thread, new Throwable());
    }

    /**
     * 上报异常
     *
     * @param exception 异常描述参数
     * @param thread    异常发生的线程
     * @param callStack 调用堆栈
     */
    public static void reportException(final RifleException exception, Thread thread, Throwable callStack) {

        // Checked on the caller thread so nothing is queued before init.
        if (exception == null || !RifleState.initialized) {
            ConsoleLogger.info("reportException error, rifle is not isInitialized");
            return;
        }

        if (thread == null) {
            thread = Thread.currentThread();
        }

        final Thread fThread = thread;
        // The calling thread is captured here because the task runs on an executor thread.
        final Thread fCallThread = Thread.currentThread();

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                CollectorDispatcher.getInstance().dispatch(new RifleExceptionHandler(fThread, fCallThread, exception, callStack));
            }
        });
    }
}
