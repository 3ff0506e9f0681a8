/*
 * Drives the example end to end in one test. A class-level setup starts a CollectorServer and
 * publishes its URL as a system property, which ExampleApp reads when Robolectric creates it
 * before the test method runs. The test then takes an activity through its lifecycle, sets a user
 * id, reports a caught exception, and triggers a native crash and a Java crash. It waits for the
 * server's received.log to reach four lines, stops the server, and prints the report files under
 * the crash directory and each line the server logged.
 */
package com.mm.rifle.example;

import android.app.Activity;

import com.mm.rifle.CrashUtils;
import com.mm.rifle.Rifle;
import com.mm.rifle.stub.CollectorServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Plays the host's part under Robolectric: starts the stand-in server, creates ExampleApp as the
 * main process, uses the library as an app would, then prints what was written and received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApp.class)
public class ExampleRunner {
    static CollectorServer server;

    /** Runs in Robolectric's sandbox before the application is created. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new CollectorServer(0, Files.createTempDirectory("collector").toFile()).start();
        // This must be set before ExampleApp.onCreate reads it, which is why it happens in the
        // class-level setup and not in the test.
        System.setProperty("rifle.example.server", server.url());
    }

    @Test
    public void run() throws Exception {
        System.out.println("stand-in server at " + server.url());
        // setup() creates, starts and resumes the activity; pause and stop then take it to the
        // background, all before any report is made.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Rifle.setUserId("example-user");
        try {
            Integer.parseInt("not a number");
        } catch (NumberFormatException e) {
            Rifle.reportException(e);
        }
        Rifle.testNativeCrash();
        // testJavaCrash runs on its own thread, so its uncaught exception ends that thread and not
        // the test thread; join waits until that thread has finished.
        Thread crash = new Thread(Rifle::testJavaCrash, "example-crash");
        crash.start();
        crash.join();

        File received = new File(server.folder, "received.log");
        // Polls every 100 ms, at most 100 times (about 10 s), until the log holds four lines; a
        // missing file counts as zero. Running out of time does not fail the test, it only prints
        // whatever arrived.
        for (int i = 0; i < 100 && countLines(received) < 4; i++) {
            Thread.sleep(100);
        }
        server.stop();
        System.out.println("\nreports written:");
        Path crashDir = CrashUtils.getCrashDir().toPath();
        try (Stream<Path> files = Files.walk(crashDir)) {
            files.filter(Files::isRegularFile).sorted()
                    .forEach(file -> System.out.println("  " + crashDir.relativize(file)));
        }
        System.out.println("\nserver received (file, channel, device id):");
        for (String line : Files.readAllLines(received.toPath(), StandardCharsets.UTF_8)) {
            System.out.println("  " + line);
        }
    }

    static int countLines(File file) throws Exception {
        return file.isFile() ? Files.readAllLines(file.toPath()).size() : 0;
    }
}
