/*
 * Runs the whole Java crash path against a CollectorServer. An app-level default handler is
 * installed before init, and a thread throws through Rifle.testJavaCrash. The test checks that the
 * callback saw the crash and that one java report holds jvm.dmp, info.json with the user data, and
 * the buffered logs. It also checks that the zip reached the server and that no zip is left in the
 * uploading folder.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {

    @Test
    public void uncaughtTestCrashBecomesAnUploadedReport() throws Exception {
        CollectorServer server = TestSupport.startServer();
        Rifle.serverUrl = server.url();
        final CountDownLatch previousHandler = new CountDownLatch(1);
        // Set before init, so the latch shows the crash is handed on to the handler that was there
        // before.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previousHandler.countDown());
        final String[] started = new String[2];
        init("store", true, new UserStrategy.Builder().crashCallback(new CrashCallback() {
            @Override
            public void onCrashStart(CrashType type, String causeMsg) {
                started[0] = type.toString();
                started[1] = causeMsg;
            }
        }).build());
        // Set after init, so they go through DumpHelper; they are expected back under userInfo in
        // info.json.
        Rifle.setUserId("u-42");
        Rifle.putUserKeyValue("vip", 3);
        RifleLog.i("Shop", "opened cart");

        Thread crasher = new Thread(Rifle::testJavaCrash, "crasher");
        crasher.start();
        // The join is bounded so a hung handler cannot block the test; the latch below is the real
        // check.
        crasher.join(10000);
        assertTrue(previousHandler.await(10, TimeUnit.SECONDS));

        assertEquals("java", started[0]);
        assertTrue(started[1].contains("this crash is only for test"));
        File[] reports = TestSupport.reports(1);
        assertEquals(1, reports.length);
        JSONObject crashThread = new JSONArray(read(new File(reports[0], "jvm.dmp"))).getJSONObject(0);
        assertEquals("crasher", crashThread.getString("threadName"));
        assertEquals(1, crashThread.getInt("isCrashThread"));
        assertEquals("this crash is only for test", crashThread.getString("crashMessage"));
        assertTrue(crashThread.getString("crashLine").contains("JavaCrashHandler.triggerTestCrash"));
        JSONObject info = new JSONObject(read(new File(reports[0], "info.json")));
        assertEquals("store", info.getString("channel"));
        assertEquals("crasher", info.getString("threadName"));
        assertEquals("u-42", info.getJSONObject("userInfo").getString("userId"));
        assertEquals(3, info.getJSONObject("userInfo").getJSONObject("userValues").getInt("vip"));
        // The log file is expected to mark a RifleLog.i line with |I| and to keep its text.
        assertTrue(read(new File(reports[0], "logs/log_1.txt")).contains("|I|"));
        assertTrue(read(new File(reports[0], "logs/log_1.txt")).contains("opened cart"));

        // Rebuilds the dispatcher's zip name in the form java_<parent>_<folder>.zip.
        String zip = "java_" + reports[0].getParentFile().getName() + "_" + reports[0].getName() + ".zip";
        assertTrue(new File(server.folder, zip).isFile());
        // The test expects the sent zip to be gone from the uploading folder.
        assertEquals(0, TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length);
        // Each line of received.log starts with the file name and then the channel, separated by
        // tabs.
        assertTrue(read(new File(server.folder, "received.log")).startsWith(zip + "\tstore\t"));
        server.stop();
    }
}
