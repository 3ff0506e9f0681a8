/*
 * Lists the .zip files in the uploading folder on a TaskExecutor thread and posts each one through
 * UserInfoStore.upload, one after another. Each outcome is logged as REBOOT_SUCCESS or
 * REBOOT_FAILED, and a failed file stays for the next call. Page-history files are left to
 * PageHistoryUploader.
 */
package com.mm.rifle.referee;

import com.mm.rifle.ConsoleLogger;
import com.mm.rifle.CrashUtils;
import com.mm.rifle.TaskExecutor;
import com.mm.rifle.UploadType;
import com.mm.rifle.UserInfoStore;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Sends, off the calling thread, the reports that an earlier run left pending in the uploading
 * folder (the reboot upload).
 */
public class RefereeMonitor {

    public static void start() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File[] reports = CrashUtils.getUploadingDir().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".zip");
                    }
                });
                // listFiles gives null for a missing or unreadable folder; then there is nothing
                // to send.
                if (reports == null) {
                    return;
                }
                for (File report : reports) {
                    ConsoleLogger.log("report %s: %s", report.getName(),
                            UserInfoStore.upload(report) ? UploadType.REBOOT_SUCCESS : UploadType.REBOOT_FAILED);
                }
            }
        });
    }
}
