package com.mm.rifle;

import static com.mm.rifle.TestSupport.init;
import static com.mm.rifle.TestSupport.read;
import static com.mm.rifle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionType;
import com.mm.rifle.referee.RefereeMonitor;
import com.mm.rifle.stub.CollectorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ReportExceptionTest {

    @Test
    public void reportedExceptionsWaitForTheServerAndKeepUserInfo() throws Exception {
        // Calls made before init throw nothing and leave no report folder; only the later reports
        // are counted.
        Rifle.reportException(new IllegalStateException("before init"));
        Rifle.setUserId("before init");
        int closedPort;
        // Binds a free port and closes it again, so the address refuses connections and every
        // upload fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Rifle.serverUrl = "http://127.0.0.1:" + closedPort + "/upload";
        init("store", true, null);

        // A blank id is reported as "unknown".
        Rifle.setUserId("  ");
        Rifle.putUserKeyValue("level", 7);
        Rifle.putUserKeyValue("city", "Rome");
        Rifle.reportException(new IllegalStateException("boom"));
        waitFor("the first report", () -> TestSupport.reports(3).length == 1);
        Thread.sleep(1100); // report folders are named to the second
        Rifle.reportException(new RifleException.Builder(RifleExceptionType.JAVA).build());
        // Both zips stay pending because the server refuses them.
        waitFor("both zips", () -> TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length == 2);

        File[] reports = TestSupport.reports(3);
        assertEquals(2, reports.length);
        JSONObject info = new JSONObject(read(new File(reports[0], "info.json")));
        assertEquals("JAVA", info.getString("exceptionType"));
        assertEquals(Thread.currentThread().getName(), info.getString("callThreadName"));
        assertEquals("unknown", info.getJSONObject("userInfo").getString("userId"));
        assertEquals("Rome", info.getJSONObject("userInfo").getJSONObject("userValues").getString("city"));
        // reports[0] is the "boom" report, holding the exception's own message.
        assertTrue(read(new File(reports[0], "jvm.dmp")).contains("\"crashMessage\":\"boom\""));
        // A RifleException has no throwable of its own, so the trace shows where this test
        // reported it.
        assertTrue(read(new File(reports[1], "jvm.dmp")).contains("ReportExceptionTest.reportedExceptions"));

        CollectorServer server = TestSupport.startServer();
        Rifle.serverUrl = server.url();
        // A reboot upload sends both pending zips and deletes them.
        RefereeMonitor.start();
        waitFor("the pending reports sent and removed", () -> TestSupport.names(server.folder, ".zip").length == 2
                && TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length == 0);
        server.stop();

        // A fresh helper, so whatever load brings back comes only from the file.
        RifleState.helper = new DumpHelper();
        UserInfoStore.load();
        assertEquals("unknown", RifleState.helper.userId);
        // 7 comes back from JSON as an Integer.
        assertEquals(7, RifleState.helper.userValues.get("level"));
    }
}
