package com.mm.rifle;

import static com.mm.rifle.TestSupport.init;
import static com.mm.rifle.TestSupport.read;
import static com.mm.rifle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RifleInitTest {

    @Test
    public void initInstallsHandlerAndDefaultStrategyOnce() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        init("first", true, null);

        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(before, installed);
        assertTrue(CrashUtils.getCrashDir().getParentFile().isDirectory());
        assertEquals(CrashUtils.getVersionString(TestSupport.app(), null), RifleState.appVersion);
        assertEquals(CrashUtils.getCrashCollectorDir(TestSupport.app()), CrashUtils.getRifleDir().getPath());
        UserStrategy strategy = RifleState.userStrategy;
        assertTrue(strategy.isEnableJavaCollector() && strategy.isEnableNativeCollector()
                && strategy.isNativePrintOtherThread() && strategy.isRecordPageHistory());
        assertFalse(strategy.isConsumeCrash());

        init("second", true, new UserStrategy.Builder().enableJavaCollector(false).build());
        assertEquals("first", RifleState.channel);
        assertSame(strategy, RifleState.userStrategy);
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void consoleLinesReachTheLoggerSet() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<>();
        Rifle.setLogger((priority, tag, message) -> lines.add(tag + ": " + message));
        init("logger", true, null);

        RifleLog.w("Net", "timeout after %d ms", 30);
        assertTrue(lines.contains("Net: timeout after 30 ms"));
        RifleLog.i("Net", "loaded 50%");
        assertTrue(lines.contains("Net: loaded 50%"));
        Rifle.reportException(new IllegalStateException("logged"));
        waitFor("the report's zip", () -> TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length == 1);
        assertTrue(lines.contains(ConsoleLogger.TAG + ": start dump java stack"));
        Rifle.setLogger(null);
    }

    @Test
    public void rifleLogBuffersLinesAboveTheUploadLevel() throws Exception {
        init("log", true, null);
        File logDir = CrashUtils.getLogDir();

        RifleLog.i("", "no tag");
        RifleLog.e("Tag", "");
        for (int i = 0; i < 100; i++) {
            if (i % 3 == 0) {
                RifleLog.i("Tag", "line %d", i);
            } else if (i % 3 == 1) {
                RifleLog.w("Tag", "line %d", i);
            } else {
                RifleLog.e("Tag", "line\n%d", i);
            }
        }
        File first = new File(logDir, "log_1.txt");
        waitFor("log_1.txt", () -> first.isFile());
        String[] written = read(first).split("\n");
        assertEquals(100, written.length);
        assertTrue(written[0].matches("\\d+\\|I\\|\\d+\\|line 0"));
        assertTrue(written[1].matches("\\d+\\|W\\|\\d+\\|line 1"));
        assertTrue(written[2].matches("\\d+\\|E\\|\\d+\\|line\\\\n2"));

        RifleLog.setUploadLevel(RifleLog.LogLevel.W);
        for (int i = 0; i < 100; i++) {
            RifleLog.w("Tag", "dropped %d", i);
            RifleLog.e("Tag", "kept %d", i);
        }
        RifleLog.setUploadLevel(RifleLog.LogLevel.V);
        File second = new File(logDir, "log_2.txt");
        waitFor("log_2.txt", () -> second.isFile());
        String text = read(second);
        assertEquals(100, text.split("\n").length);
        assertFalse(text.contains("dropped"));
    }

    @Test
    public void reportWhoseDumpFailsIsDropped() {
        init("dump", true, null);
        final String[] error = new String[1];
        CollectorDispatcher.getInstance().dispatch(new CrashReporter() {
            public int getType() { return 2; }
            public String getThreadId() { return "1"; }
            public String getThreadName() { return "main"; }
            public boolean dumpStack(File dumpFolder) { return false; }
            public String getStack() { return "native crash"; }
            public void handleError(String message) { error[0] = message; }
            public CrashCallback getCrashCallback() { return null; }
            public boolean shortUpload() { return true; }
            public void onBasicInfoCollect(BasicInfo basicInfo) { }
        });
        assertEquals("dump stack failed", error[0]);
        assertEquals(0, TestSupport.reports(2).length);
    }
}
