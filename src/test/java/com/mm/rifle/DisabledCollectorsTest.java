/*
 * Checks init with the enabled flag off and both collectors disabled. The earlier default uncaught
 * handler stays in place, a test native crash writes no native report, and no line reaches the
 * app's logger, while a reported exception still yields a zip. A second test checks how
 * TaskExecutor treats a task's exception and a task's error.
 */
package com.mm.rifle;

import static com.mm.rifle.TestSupport.init;
import static com.mm.rifle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DisabledCollectorsTest {

    @Test
    public void disabledCollectorsAndConsoleStayOff() throws Exception {
        final List<String> lines = new CopyOnWriteArrayList<>();
        Rifle.setLogger((priority, tag, message) -> lines.add(message));
        Thread.UncaughtExceptionHandler before = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(before);

        init("off", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build());
        // With the Java collector off, init installs no handler of its own.
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());

        Rifle.testNativeCrash();
        assertTrue(NativeCollector.nativeLoaded);
        // Type 2 is the type NativeCrashTest reads native reports from; with the collector off its
        // folder stays empty.
        assertFalse(CrashUtils.getCrashTypeDir(2).list().length > 0);

        RifleLog.e("Tag", "not printed");
        Rifle.reportException(new IllegalStateException("reported"));
        // Reported exceptions are still dispatched with the Java collector off; the wait ends once
        // one zip is in the uploading folder.
        waitFor("the report's zip", () -> TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length == 1);
        assertEquals(0, lines.size());
    }

    @Test
    public void taskFailuresAreDroppedButErrorsReachTheUncaughtHandler() throws Exception {
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        init("off", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build());

        // The test expects the filter in place after init to absorb the exception, while the error
        // is rethrown and reaches the default handler.
        TaskExecutor.execute(() -> { throw new IllegalStateException("recoverable"); });
        TaskExecutor.execute(() -> { throw new AssertionError("fatal"); });
        waitFor("the fatal error", () -> uncaught.size() == 1);
        // The extra 200 ms gives the first task time to reach the handler too, so a count of one
        // shows that it never did.
        Thread.sleep(200);
        assertEquals(1, uncaught.size());
        assertEquals("fatal", uncaught.get(0).getMessage());
    }
}
