package com.mm.rifle;

import static com.mm.rifle.TestSupport.init;
import static com.mm.rifle.TestSupport.read;
import static com.mm.rifle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;

import com.mm.rifle.stub.CollectorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {

    public static class HomeActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // commitNow adds the fragment during onCreate, so it is resumed together with the
            // activity.
            getFragmentManager().beginTransaction().add(new CartFragment(), "cart").commitNow();
        }
    }

    public static class CartFragment extends Fragment {
    }

    @Test
    public void pagesAreTrackedReportedAndSentAfterALongBackground() throws Exception {
        CollectorServer server = TestSupport.startServer();
        Rifle.serverUrl = server.url();
        final List<String> lines = new CopyOnWriteArrayList<>();
        Rifle.setLogger((priority, tag, message) -> lines.add(message));
        init("store", true, new UserStrategy.Builder()
                .pageNameProvider(activity -> activity instanceof HomeActivity ? "Home" : null).build());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        String fragment = CartFragment.class.getName();
        // A line reads as name(hashCode), two spaces, then the event.
        String homeId = "Home(" + home.get().hashCode() + ")  ";
        assertTrue(lines.contains(homeId + "Created") && lines.contains(homeId + "Resumed"));
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(fragment) && line.endsWith("Resumed")));

        home.pause().stop();
        // Stopping the only activity sends the page history.
        waitFor("the page history", () -> TestSupport.names(server.folder, ".txt").length == 1);
        String pages = read(new File(server.folder, TestSupport.names(server.folder, ".txt")[0]));
        assertTrue(pages.contains("Home\n") && pages.contains(fragment + "\n"));

        // Without a server address the report stays pending as a zip.
        Rifle.serverUrl = null;
        Rifle.reportException(new IllegalStateException("on a page"));
        // The report decides on its upload after zipping, so the address is set back only after that.
        waitFor("the pending zip", () -> lines.stream().anyMatch(line -> line.endsWith(": " + UploadType.FAST_ABORT))
                && TestSupport.names(CrashUtils.getUploadingDir(), ".zip").length == 1);
        JSONObject info = new JSONObject(read(new File(TestSupport.reports(3)[0], "info.json")));
        // The report names the page that was showing when it was made.
        assertEquals("Home", info.getString("page"));

        Rifle.serverUrl = server.url();
        // A return within 30 s of going to the background sends nothing.
        home.restart().resume();
        Thread.sleep(300);
        assertEquals("sent on a return within 30 s", 0, TestSupport.names(server.folder, ".zip").length);
        home.pause().stop();
        // Moves the main looper past 30 s, so the next return counts as a long stay in the
        // background and the pending zip is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        home.restart();
        waitFor("the pending zip sent", () -> TestSupport.names(server.folder, ".zip").length == 1);
        server.stop();
    }
}
