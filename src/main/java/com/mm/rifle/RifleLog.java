package com.mm.rifle;

import android.util.Log;

/**
 * Description:自定义日志记录
 */
public class RifleLog {
    /**
     * 是否在控制台中输出Log
     */
    public static boolean sPrintConsole;
    /**
     * Log等级，默认为:有任何Log输出都需要被记录
     */
    public static LogLevel sUploadLevel = LogLevel.V;

    /**
     * DEBUG日志
     *
     * @param tag    报告每个模块
     * @param msg    报告模块的情况
     * @param args   报告内容格式参数
     */
    public static void d(String tag, String msg, Object... args) {
        // A null or empty tag or msg drops the log entirely, both console and buffer.
        if (isNull(tag, msg)) {
            return;
        }

        // msg is a format string only when args are given, so a lone msg may hold a literal '%'.
        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        if (sPrintConsole) {
            ConsoleLogger.debugWithTag(tag, msg);
        }

        // Strict less-than: a message is buffered only when the upload level is below its own
        // level. With the default V(1), D(2) is kept; setting D drops D but keeps I, W and E.
        if (sUploadLevel.getLevel() < LogLevel.D.getLevel()) {
            RifleState.logBuffer.append(LogLevel.D.name(), msg);
        }
    }

    /**
     * INFO日志
     *
     * @param tag    报告每个模块
     * @param msg    报告模块的情况
     * @param args   报告内容格式参数
     */
    public static void i(String tag, String msg, Object... args) {
        if (isNull(tag, msg)) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        if (sPrintConsole) {
            ConsoleLogger.infoWithTag(tag, msg);
        }

        if (sUploadLevel.getLevel() < LogLevel.I.getLevel()) {
            RifleState.logBuffer.append(LogLevel.I.name(), msg);
        }
    }

    /**
     * WARN日志
     *
     * @param tag    报告每个模块
     * @param msg    报告模块的情况
     * @param args   报告内容格式参数
     */
    public static void w(String tag, String msg, Object... args) {
        if (isNull(tag, msg)) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }
        if (sPrintConsole) {
            ConsoleLogger.warnWithTag(tag, msg);
        }

        if (sUploadLevel.getLevel() < LogLevel.W.getLevel()) {
            RifleState.logBuffer.append(LogLevel.W.name(), msg);
        }
    }

    /**
     * Error日志
     *
     * @param tag    报告每个模块
     * @param msg    报告模块的情况
     * @param args   报告内容格式参数
     */
    public static void e(String tag, String msg, Object... args) {
        if (isNull(tag, msg)) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        if (sPrintConsole) {
            ConsoleLogger.errorWithTag(tag, msg);
        }

        // Because the check is strict, E(5) is buffered only when the upload level is below E.
        // Setting E buffers nothing at all.
        if (sUploadLevel.getLevel() < LogLevel.E.getLevel()) {
            RifleState.logBuffer.append(LogLevel.E.name(), msg);
        }
    }

    /**
     * Error日志
     *
     * @param tag    报告每个模块
     * @param msg    报告模块的情况
     * @param args   报告内容格式参数
     */
    public static void e(String tag, String msg, Throwable t, Object... args) {
        if (isNull(tag, msg)) {
            return;
        }

        if (args != null && args.length > 0) {
            msg = String.format(msg, args);
        }

        if (sPrintConsole) {
            // The stack trace is appended only in the output; isNull never checks t.
            ConsoleLogger.errorWithTag(tag, msg + "\n" + Log.getStackTraceString(t));
        }

        if (sUploadLevel.getLevel() < LogLevel.E.getLevel()) {
            RifleState.logBuffer.append(LogLevel.E.name(), msg + "\n" + Log.getStackTraceString(t));
        }
    }

    /**
     * A null array or any null or empty element counts as null. Non-string objects are compared
     * with "" through equals.
     */
    public static boolean isNull(Object... args) {
        if (args == null) {
            return true;
        }

        for (Object arg : args) {
            if (arg == null || "".equals(arg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置Log输入状态
     * @param status true=在控制台中打印log 反之亦然
     */
    public static void setPrintConsole(boolean status){
        sPrintConsole = status;
    }

    /**
     * 设置Log的上传等级，仅会记录高于该设置的log
     *
     * @param logLevel
     */
    public static void setUploadLevel(LogLevel logLevel) {
        sUploadLevel = logLevel;
    }

    /**
     * 日志级别
     */
    public enum LogLevel {
        /**
         * The numeric order drives the upload filter in the log methods, so keep it ascending by
         * severity.
         */
        V(1), D(2), I(3), W(4), E(5);

        public final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public int getLevel() {
            return level;
        }
    }

}
