/*
 * Runs the native crash path. A custom library loader records the name it is asked for and loads
 * it, and the callback records the crash type. After Rifle.testNativeCrash returns on the test
 * thread, the test checks for one native report. That report must hold a signal dump, a JVM thread
 * dump with exactly one crash thread (the test thread) and info.json, and its zip must be on the
 * server.
 */
package com.mm.rifle;

import static com.mm.rifle.TestSupport.init;
import static com.mm.rifle.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.rifle.stub.CollectorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    @Test
    public void testNativeCrashBecomesAnUploadedReport() throws Exception {
        CollectorServer server = TestSupport.startServer();
        Rifle.serverUrl = server.url();
        final CrashType[] started = new CrashType[1];
        final String[] asked = new String[1];
        // The loader loads the requested name itself and returns true; the name it was given is
        // checked right after init.
        init("store", true, new UserStrategy.Builder().libraryLoader(name -> {
            asked[0] = name;
            System.loadLibrary(name);
            return true;
        }).crashCallback(new CrashCallback() {
            @Override
            public void onCrashStart(CrashType type, String causeMsg) {
                started[0] = type;
            }
        }).build());

        assertEquals("rifle", asked[0]);
        // Control comes back to the test, so the crash is recorded without ending the test thread.
        Rifle.testNativeCrash();

        assertEquals(CrashType.NATIVE, started[0]);
        File[] reports = TestSupport.reports(2);
        assertEquals(1, reports.length);
        String stack = read(new File(reports[0], "stack.dmp"));
        // stack.dmp is expected to start with the signal, name the test thread, and hold a
        // backtrace and the other threads.
        assertTrue(stack.startsWith("signal: SIGSEGV"));
        assertTrue(stack.contains("thread: " + Thread.currentThread().getName()));
        assertTrue(stack.contains("backtrace:") && stack.contains("other threads:"));
        // Once the report is built, no loose .dmp file remains in the library's directory.
        assertEquals(0, TestSupport.names(CrashUtils.getRifleDir(), ".dmp").length);

        JSONArray threads = new JSONArray(read(new File(reports[0], "jvm.dmp")));
        // Counts the threads flagged with isCrashThread 1; exactly one may be flagged, and it must
        // be the test thread.
        int crashThreads = 0;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            if (thread.getInt("isCrashThread") == 1) {
                crashThreads++;
                assertEquals(Thread.currentThread().getName(), thread.getString("threadName"));
            }
        }
        assertEquals(1, crashThreads);
        assertTrue(new File(reports[0], "info.json").isFile());
        String zip = "native_" + reports[0].getParentFile().getName() + "_" + reports[0].getName() + ".zip";
        assertTrue(new File(server.folder, zip).isFile());
        server.stop();
    }
}
