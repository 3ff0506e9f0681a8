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
    public static final CollectorDispatcher instance = new CollectorDispatcher();

    public static CollectorDispatcher getInstance() {
        return instance;
    }

    public void dispatch(CrashReporter reporter) {
        File dir = CrashUtils2.createCrashDir(reporter.getType());
        if (dir == null) {
            reporter.handleError("can not create crash dir");
            return;
        }

        CrashCallback callback = reporter.getCrashCallback();
        if (callback != null) {
            callback.onCrashStart(CrashType.parse(reporter.getType()), reporter.getStack());
        }

        if (!reporter.dumpStack(dir)) {
            CrashUtils2.deleteRecursively(dir);
            reporter.handleError("dump stack failed");
            return;
        }

        BasicInfo info = collectBasicInfo(reporter);
        reporter.onBasicInfoCollect(info);
        try {
            CrashUtils2.writeFile(new File(dir, "info.json"), info.toJson());
        } catch (IOException e) {
            CrashUtils2.deleteRecursively(dir);
            reporter.handleError("write basic info failed");
            return;
        }

        RifleState.logBuffer.flushLogToFile(new File(dir, "logs"));

        File zip = new File(CrashUtils2.getUploadingDir(), dir.getParentFile().getParentFile().getName()
                + "_" + dir.getParentFile().getName() + "_" + dir.getName() + ".zip");
        try {
            zipFolder(dir, zip);
            ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.UPLOAD_ZIP_SUCCESS);
        } catch (IOException e) {
            ConsoleLogger.logThrowable(e);
            zip.delete();
            ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.UPLOAD_ZIP_FAILED);
            return;
        }

        if (reporter.shortUpload()) {
            if (TextUtils.isEmpty(Rifle.serverUrl)) {
                ConsoleLogger.log("report %s: %s", zip.getName(), UploadType.FAST_ABORT);
                return;
            }
            boolean sent = new FastUploader().uploadFile(zip, true);
            ConsoleLogger.log("report %s: %s", zip.getName(), sent ? UploadType.FAST_SUCCESS : UploadType.FAST_FAILED);
            new FastUploader().uploadPending();
        }
    }

    public BasicInfo collectBasicInfo(CrashReporter reporter) {
        Context context = RifleState.appContext;
        UserStrategy strategy = RifleState.userStrategy;
        BasicInfo info = new BasicInfo();
        info.put("crashType", reporter.getType());
        info.put("crashTime", System.currentTimeMillis());
        info.put("threadId", reporter.getThreadId());
        info.put("threadName", reporter.getThreadName());
        info.put("channel", RifleState.channel);
        info.put("model", CrashUtils2.getDeviceModel());
        info.put("manufacturer", CrashUtils2.getDeviceManufacturer());
        info.put("appVersion", CrashUtils2.getVersionString(context, strategy));
        info.put("versionCode", CrashUtils2.getVersionCode(context, strategy));
        info.put("osVersion", CrashUtils2.getOsVersion());
        info.put("sdkInt", CrashUtils2.getSdkInt());
        info.put("process", CrashUtils2.getCachedProcessName(context));
        info.put("page", CrashUtils2.getCurrentPageName(false));
        info.put("mmuid", CrashUtils2.getMmuid(context));
        info.put("totalRam", CrashUtils2.getTotalRam());
        info.put("availRam", CrashUtils2.getAvailMemory(context));
        info.put("internalFreeSpace", CrashUtils2.getInternalFreeSpacePercent());
        info.put("externalFreeSpace", CrashUtils2.getExternalFreeSpacePercent());
        info.put("orientation", CrashUtils2.getScreenOrientation(context));
        info.put("foreground", CrashUtils2.isAppForeground(context));
        info.put("mappingMD5", CrashUtils2.readMappingMd5(context));
        RifleState.helper.putInto(info);
        return info;
    }

    public static void zipFolder(File dir, File zip) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            addToZip(out, dir, "");
        } finally {
            CrashUtils2.closeQuietly(out);
        }
    }

    public static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(prefix + file.getName()));
            FileInputStream in = new FileInputStream(file);
            try {
                out.write(UserInfoStore.readAll(in));
            } finally {
                CrashUtils2.closeQuietly(in);
            }
            out.closeEntry();
        }
    }
}
