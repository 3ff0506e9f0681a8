/*
 * Builds one crash report from a CrashReporter in a fixed order. It creates the type's crash
 * folder, tells the app's callback, dumps the stacks, writes the facts as info.json, flushes
 * buffered logs into logs, and zips the folder into the uploading folder. When the reporter asks
 * for a short upload, it posts the zip at once and then starts the pending uploads. A step that
 * fails before zipping deletes the folder and goes through handleError; a failed zip is deleted
 * and only logged. collectBasicInfo reads the shared RifleState values.
 */
package com.mm.rifle;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Turns one crash, as a CrashReporter describes it, into a report: a folder under the crash
 * directory with the stacks, the facts file and the logs, zipped into the uploading folder and,
 * for a short upload, sent at once.
 */
public class CollectorDispatcher {
    /**
     * The dispatcher has no fields of its own, so this one instance serves every reporter.
     */
    public static final CollectorDispatcher instance = new CollectorDispatcher();

    public static CollectorDispatcher getInstance() {
        return instance;
    }

    public void dispatch(CrashReporter reporter) {
        // Null means the folder could not be made; then nothing is written and the callback is not
        // called.
        File dir = CrashUtils.createCrashDir(reporter.getType());
        if (dir == null) {
            reporter.handleError("can not create crash dir");
            return;
        }

        CrashCallback callback = reporter.getCrashCallback();
        // The callback fires before the stack dump, so the app hears of the crash even if a later
        // step fails.
        if (callback != null) {
            callback.onCrashStart(CrashType.parse(reporter.getType()), reporter.getStack());
        }

        if (!reporter.dumpStack(dir)) {
            CrashUtils.deleteRecursively(dir);
            reporter.handleError("dump stack failed");
            return;
        }

        BasicInfo info = collectBasicInfo(reporter);
        reporter.onBasicInfoCollect(info);
        try {
            CrashUtils.writeFile(new File(dir, "info.json"), info.toJson());
        } catch (IOException e) {
            CrashUtils.deleteRecursively(dir);
            reporter.handleError("write basic info failed");
            return;
        }

        RifleState.logBuffer.flushLogToFile(new File(dir, "logs"));

        // The zip name joins the grandparent, parent and report folder names, so a report at
        // java/A/B becomes java_A_B.zip; JavaCrashTest and NativeCrashTest rebuild it the same
        // way.
        File zip = new File(CrashUtils.getUploadingDir(), dir.getParentFile().getParentFile().getName()
                + "_" + dir.getParentFile().getName() + "_" + dir.getName() + ".zip");
        try {
            zipFolder(dir, zip);
            ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.UPLOAD_ZIP_SUCCESS);
        } catch (IOException e) {
            ConsoleLogger.logThrowable(e);
            // A partial archive is removed because the reboot upload sends every .zip it finds in
            // the uploading folder.
            zip.delete();
            ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.UPLOAD_ZIP_FAILED);
            return;
        }

        if (reporter.shortUpload()) {
            // Without a server address the zip stays in the uploading folder, where RefereeMonitor
            // can send it later.
            if (TextUtils.isEmpty(Rifle.serverUrl)) {
                ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.FAST_ABORT);
                return;
            }
            boolean sent = new FastUploader().uploadFile(zip, true);
            ConsoleLogger.log("report %s: %s", zip.getName(), sent ? UploadType.FAST_SUCCESS : UploadType.FAST_FAILED);
            // Starts whether or not this report was sent.
            new FastUploader().uploadPending();
        }
    }

    /**
     * Facts keep the order they are put in, because BasicInfo uses a LinkedHashMap. The helper's
     * start time and user info come last, and the dispatcher lets the reporter add or overwrite
     * keys afterward.
     */
    public BasicInfo collectBasicInfo(CrashReporter reporter) {
        Context context = RifleState.appContext;
        UserStrategy strategy = RifleState.userStrategy;
        BasicInfo info = new BasicInfo();
        info.put("crashType", reporter.getType());
        // Taken when the facts are gathered, which is after the stack dump, not at the moment of
        // the crash.
        info.put("crashTime", System.currentTimeMillis());
        info.put("threadId", reporter.getThreadId());
        info.put("threadName", reporter.getThreadName());
        info.put("channel", RifleState.channel);
        info.put("model", CrashUtils.getDeviceModel());
        info.put("manufacturer", CrashUtils.getDeviceManufacturer());
        info.put("appVersion", RifleState.appVersion);
        info.put("versionCode", CrashUtils.getVersionCode(context, strategy));
        info.put("osVersion", CrashUtils.getOsVersion());
        info.put("sdkInt", CrashUtils.getSdkInt());
        info.put("process", CrashUtils.getCachedProcessName(context));
        info.put("page", CrashUtils.getCurrentPageName(false));
        info.put("mmuid", CrashUtils.getMmuid(context));
        info.put("totalRam", CrashUtils.getTotalRam());
        info.put("availRam", CrashUtils.getAvailMemory(context));
        info.put("internalFreeSpace", CrashUtils.getInternalFreeSpacePercent());
        info.put("externalFreeSpace", CrashUtils.getExternalFreeSpacePercent());
        info.put("orientation", CrashUtils.getScreenOrientation(context));
        info.put("foreground", CrashUtils.isAppForeground(context));
        info.put("mappingMD5", CrashUtils.readMappingMd5(context));
        RifleState.helper.putInto(info);
        return info;
    }

    /**
     * Entry names are relative to dir, so dir's own name is not in the archive; a file in a
     * subfolder is stored as, for example, logs/log_1.txt.
     */
    public static void zipFolder(File dir, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addToZip(out, dir, "");
        } finally {
            CrashUtils.closeQuietly(out);
        }
    }

    public static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder; such a folder, like an empty
        // one, adds no entries.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            // Each file is read whole into memory before it is written, so it costs its full size
            // in heap.
            FileInputStream in = new FileInputStream(file);
            try {
                out.write(UserInfoStore.readAll(in));
            } finally {
                CrashUtils.closeQuietly(in);
            }
            out.closeEntry();
        }
    }
}
