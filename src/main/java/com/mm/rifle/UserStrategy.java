package com.mm.rifle;

/**
 * Immutable only by convention, since the fields are public. Build it through Builder so its
 * defaults apply.
 */
public class UserStrategy {

    /**
     * user strategy set what you want to change in lib and it's influence
     * if you just use rifle sdk pattern, do not care user strategy's each function,
     * and don't set user strategy, rifle will go default user strategy
     *
     * the crash callback should not touch any custom behaviour when crash brush in.
     *
     * the crash consumer or does not consume, when you consume it,
     * it means that you 'll obtain a chance to drop some strict strategy for this crash,
     * for example, maybe you even don't concern some monitor thread's crash(such as ANR monitor)
     *
     * when you disable java crash collect, it means that system crash handler
     * or other third party crash collectors will have chance to do their duty
     *
     * user-version is responsible for rifle's user, if you care it, you can set it by yourself
     *
     * you can implement your own library loader.
     * If your application doesn't have special needs for loading system libraries,
     * do not set it
     */


    public CrashCallback crashCallback;
    /**
     * Passed to nativeInit as consumeCrash.
     */
    public boolean consumeCrash;
    public boolean enableNativeCollector;
    public boolean enableJavaCollector;
    /**
     * Passed to nativeInit as nativePrintOtherThread; its Builder default is true.
     */
    public boolean nativePrintOtherThread;

    public String versionCode;
    public String versionName;
    public String channel;
    public NameFilter libraryLoader;
    public PageNameProvider pageNameProvider;
    public boolean recordPageHistory;

    /**
     * Copies every Builder field, so a later change to the Builder does not affect this instance.
     */
    public UserStrategy(Builder builder) {
        crashCallback = builder.crashCallback;
        consumeCrash = builder.consumeCrash;
        enableNativeCollector = builder.enableNativeCollector;
        enableJavaCollector = builder.enableJavaCollector;

        versionCode = builder.versionCode;
        versionName = builder.versionName;

        channel = builder.channel;

        libraryLoader = builder.libraryLoader;
        pageNameProvider = builder.pageNameProvider;
        nativePrintOtherThread = builder.nativePrintOtherThread;
        recordPageHistory = builder.recordPageHistory;
    }

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public PageNameProvider getPageNameProvider() {
        return pageNameProvider;
    }

    public boolean isConsumeCrash() {
        return consumeCrash;
    }

    public boolean isEnableNativeCollector() {
        return enableNativeCollector;
    }

    public boolean isEnableJavaCollector() {
        return enableJavaCollector;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChannel() {
        return channel;
    }

    public boolean isRecordPageHistory() {
        return recordPageHistory;
    }

    /**
     * If this returns null or false, NativeCollector falls back to System.loadLibrary.
     */
    public NameFilter getLibraryLoader() {
        return libraryLoader;
    }

    public boolean isNativePrintOtherThread() {
        return nativePrintOtherThread;
    }

    /**
     * Defaults: both collectors, other-thread printing and page history are on, consumeCrash is
     * off, and the rest are null.
     */
    public static final class Builder {
        public CrashCallback crashCallback;
        public boolean consumeCrash;
        /**
         * These defaults apply only through Builder; plain fields of a hand-made object would be
         * false.
         */
        public boolean enableNativeCollector = true;
        public boolean enableJavaCollector = true;
        public boolean nativePrintOtherThread = true;
        public boolean recordPageHistory = true;

        public String versionCode;
        public String versionName;
        public String channel;

        public NameFilter libraryLoader;
        public PageNameProvider pageNameProvider;

        public Builder() {
        }

        public Builder crashCallback(CrashCallback val) {
            crashCallback = val;
            return this;
        }

        public Builder consumeCrash(boolean val) {
            consumeCrash = val;
            return this;
        }

        public Builder enableNativeCollector(boolean val) {
            enableNativeCollector = val;
            return this;
        }

        public Builder enableJavaCollector(boolean val) {
            enableJavaCollector = val;
            return this;
        }

        public Builder versionCode(String val) {
            versionCode = val;
            return this;
        }

        public Builder versionName(String val) {
            versionName = val;
            return this;
        }

        public Builder channel(String val) {
            channel = val;
            return this;
        }

        public Builder libraryLoader(NameFilter val) {
            libraryLoader = val;
            return this;
        }

        public Builder pageNameProvider(PageNameProvider val) {
            pageNameProvider = val;
            return this;
        }

        public Builder nativePrintOtherThread(boolean val) {
            nativePrintOtherThread = val;
            return this;
        }

        public Builder recordPageHistory(boolean val){
            recordPageHistory = val;
            return this;
        }

        /**
         * Each call creates a new instance from the current Builder values.
         */
        public UserStrategy build() {
            return new UserStrategy(this);
        }
    }
}
