package com.mm.rifle;

import com.mm.rifle.referee.RefereeMonitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Keeps page names as page-history files in the uploading folder and sends them off the calling
 * thread; a file that could not be sent stays there for the next try.
 */
public class PageHistoryUploader {
    /**
     * Files are picked by this prefix; report zips in the same folder end in .zip and are sent by
     * RefereeMonitor.
     */
    public static final String PREFIX = "pages_";

    public static void upload(String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // One name per line, each ending in a newline: {"Home", "Cart"} gives "Home\nCart\n".
            sb.append(name).append("\n");
        }
        try {
            // Named by the current time in milliseconds, so two calls within the same millisecond
            // write the same file name.
            CrashUtils.writeFile(new File(CrashUtils.getUploadingDir(),
                    PREFIX + System.currentTimeMillis() + ".txt"), sb.toString(), true);
        } catch (IOException e) {
            // A failed write is only logged; files left by earlier calls are still sent below.
            ConsoleLogger.logThrowable(e);
        }
        upload();
    }

    /**
     * Sends the page-history files that are pending.
     */
    public static void upload() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = CrashUtils.getUploadingDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(PREFIX);
                    }
                });
                // null when the folder is missing or cannot be listed.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    // UserInfoStore.upload deletes a file only once the server takes it, so a
                    // failed file is tried again on the next call.
                    ConsoleLogger.log("page history %s sent: %s", file.getName(), UserInfoStore.upload(file));
                }
            }
        });
    }

    /**
     * After a long stay in the background: sends the pending reports and page history.
     */
    public static void reportPending() {
        // Reports and page history each go on their own task.
        RefereeMonitor.start();
        upload();
    }
}
