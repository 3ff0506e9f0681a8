package com.mm.rifle;

import static org.junit.Assert.fail;

import android.app.Application;

import com.mm.rifle.stub.CollectorServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Shared steps of the tests: starting the library as the main process, and reading what it wrote. */
public class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the library as the host starts it in the app's main process. */
    public static void init(String channel, boolean enabled, UserStrategy strategy) {
        Rifle.init(app(), channel, enabled, strategy, app().getPackageName());
    }

    public static CollectorServer startServer() throws IOException {
        return new CollectorServer(0, Files.createTempDirectory("collector").toFile()).start();
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The report folders of one crash type (1 java, 2 native, 3 exception), oldest first. */
    public static File[] reports(int crashType) {
        File[] dirs = CrashUtils.getSubDir(CrashUtils.getCrashTypeDir(crashType)).listFiles();
        Arrays.sort(dirs);
        return dirs;
    }

    public static String[] names(File dir, String suffix) {
        String[] names = dir.list((d, name) -> name.endsWith(suffix));
        return names == null ? new String[0] : names;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
