/*
 * Static helpers for the crash collector: they describe the device and app (model, manufacturer,
 * process name, versions, RAM, storage, orientation, current page) and lay out the on-disk tree
 * that holds crash reports and logs. Several values are computed once and kept in public static
 * fields. The directory getters build on each other: a private app directory, then
 * crash/<type>/<process>/<timestamp>, logs/<process> and uploading, each level created on demand.
 * RifleState.appContext must be set before any directory getter runs, since getCrashCollectorDir
 * dereferences it on first call.
 */
package com.mm.rifle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.mm.mdata.MData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUtils {
  /**
   * -1 marks RAM as not yet read; getTotalRam replaces it with the parsed size, or 0 if parsing
   * fails, and then never reads again.
   */
  public static long cachedTotalRam = -1;

  /**
   * Filled by getCachedProcessName on its first call, fallback name included, so a failed lookup
   * is kept for later calls too.
   */
  public static String cachedProcessName = null;

  public static String cachedModel = null;

  public static String cachedManufacturer = null;
  /**
   * Reused only while non-empty; getMmuid asks MData again whenever it is null or empty.
   */
  public static String mmuid = null;
  /**
   * Absolute path of the private crash directory, set on the first getCrashCollectorDir call.
   */
  public static String crashCollectorDir = null;

  public static String getDeviceModel() {
    if (!TextUtils.isEmpty(cachedModel)) {
      return cachedModel;
    }
    if (TextUtils.isEmpty(Build.MODEL)) {
      return "unknown";
    }
    // Names with control or non-ASCII characters are percent-encoded so reports stay printable
    // ASCII; URLEncoder also turns any spaces in such a name into '+'.
    if (hasNonPrintable(Build.MODEL)) {
      return encodeUrl(Build.MODEL);
    }
    return Build.MODEL;
  }

  public static String getDeviceManufacturer() {
    if (!TextUtils.isEmpty(cachedManufacturer)) {
      return cachedManufacturer;
    }
    String s = Build.MANUFACTURER;
    if (TextUtils.isEmpty(s)) {
      s = "unknow manufacturer";
    }
    if (hasNonPrintable(s)) {
      s = encodeUrl(s);
    }
    return s;
  }

  /**
   * Any exception from encoding yields the fixed placeholder instead of propagating.
   */
  public static String encodeUrl(String url) {
    try {
      return URLEncoder.encode(url, "UTF-8");
    } catch (Exception e) {
    }
    return "momo";
  }

  /**
   * Null or empty input counts as printable.
   */
  public static boolean hasNonPrintable(String in) {
    if (!TextUtils.isEmpty(in)) {
      for (char c : in.toCharArray()) {
        // control character or non-ASCII character
        if (c <= 0x1f || c >= 0x7f) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Looks up this pid in the running-process list first; if that finds nothing or throws, reads
   * the NUL-separated command line from /proc, and returns unknownProcess when context is null or
   * both sources fail.
   */
  public static String getProcessName(Context context) {
    int pid = Process.myPid();
    if (context == null || pid <= 0) {
      return "unknownProcess";
    }

    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      try {
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
          ActivityManager.RunningAppProcessInfo mine = null;
          for (ActivityManager.RunningAppProcessInfo appProcess : list) {
            if (appProcess.pid == pid) {
              mine = appProcess;
              break;
            }
          }
          if (mine != null) {
            return mine.processName;
          }
        }
      } catch (Exception e) {
        // ignore
      }
    }

    FileInputStream in = null;
    try {
      in = new FileInputStream("/proc/" + pid + "/cmdline");
      // Only the first 128 bytes are read, so a longer name is cut there.
      byte[] buffer = new byte[128];
      int len = in.read(buffer);
      if (len <= 0) {
        return "unknownProcess";
      }

      // Keeps bytes up to the first NUL, which ends the first argument: for a cmdline holding
      // com.example:remote then NUL, j stops at 18 and the name is com.example:remote. A byte with
      // the high bit set also stops it, since buffer[j] is then negative.
      int j = 0;
      for (; j < len; j++) {
        int unsignedByte = buffer[j] & 0xFF;
        if (unsignedByte > 0x80) {
          break;
        }
        if (buffer[j] <= 0) {
          break;
        }
      }

      // Only bytes 0x01 to 0x7F reach this point, so the default charset decodes them as ASCII.
      return new String(buffer, 0, j);
    } catch (Exception e) {
      // ignore
    } finally {
      closeQuietly(in);
    }
    return "unknownProcess";
  }

  public static String getCachedProcessName(Context context) {
    String s = cachedProcessName;
    if (s != null) {
      return s;
    }
    cachedProcessName = getProcessName(context);
    return cachedProcessName;
  }

  /**
   * A non-blank versionCode from the strategy wins; otherwise the package's int versionCode is
   * read, and "unknown" is returned if the package lookup fails.
   */
  public static String getVersionCode(Context context, UserStrategy strategy) {
    if (strategy != null && strategy.getVersionCode() != null && !strategy.getVersionCode().trim().equals("")) {
      return strategy.getVersionCode();
    } else {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      String versionCode = "unknown";
      try {
        pi = pm.getPackageInfo(context.getPackageName(), 0);
        versionCode = pi.versionCode + "";
      } catch (PackageManager.NameNotFoundException e) {
        ConsoleLogger.logThrowable(e);
      }
      return versionCode;
    }
  }

  /**
   * Returns name(code), e.g. versionName 2.1 with code 45 gives 2.1(45). The strategy is used only
   * when both its name and code are set; otherwise both come from the package, so a strategy name
   * is never paired with a package code. From API 28 the long version code is read, before it the
   * int one.
   */
  public static String getVersionString(Context context, UserStrategy strategy) {
    if (strategy != null && strategy.getVersionName() != null && !TextUtils.isEmpty(strategy.getVersionName().trim()) &&
        !TextUtils.isEmpty(strategy.getVersionCode())) {
      return strategy.getVersionName() + "(" + strategy.getVersionCode() + ")";
    } else {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi;
      String appVersion = "unknown";
      String versionCode = "unknown";
      try {
        pi = pm.getPackageInfo(context.getPackageName(), 0);
        appVersion = pi.versionName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          versionCode = pi.getLongVersionCode() + "";
        } else {
          versionCode = pi.versionCode + "";
        }
      } catch (PackageManager.NameNotFoundException e) {
        ConsoleLogger.logThrowable(e);
      }
      return appVersion + "(" + versionCode + ")";
    }
  }

  public static String getOsVersion() {
    return Build.VERSION.RELEASE;
  }

  public static int getSdkInt() {
    return Build.VERSION.SDK_INT;
  }

  /*崩溃收集目录*/
  public static String getCrashCollectorDir(Context context) {
    // getDir creates the directory in app-private storage if needed; since the path is cached, the
    // context passed on later calls is ignored.
    if (crashCollectorDir == null) {
      crashCollectorDir = context.getDir("crash_collector_", Context.MODE_PRIVATE).getAbsolutePath();
    }
    return crashCollectorDir;
  }

  /**
   * Replaces each whitespace character and each of \ / : * ? " < > | with '_', one for one, so a
   * timestamp of the form yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd_HH_mm_ss, usable as a directory
   * name.
   */
  public static final String sanitizeFileName(String unsanitizedName) {
    Pattern unsafe = Pattern.compile("[\\s\\\\/:\\*\\?\\\"<>\\|]");
    return unsafe.matcher(unsanitizedName).replaceAll("_");
  }

  public static void writeFile(File file, String content) throws IOException {
    writeFile(file, content, false);
  }

  /**
   * IOException is logged and then rethrown to the caller.
   */
  public static void writeFile(File file, String content, boolean append) throws IOException {
    FileOutputStream out = null;
    try {
      // With append false an existing file is truncated; content is always encoded as UTF-8.
      out = new FileOutputStream(file, append);
      out.write(content.getBytes(Charset.forName("UTF-8")));
    } catch (IOException e) {
      ConsoleLogger.logThrowable(e);
      throw rethrow(e);
    } finally {
      closeQuietly(out);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    closeAll(closeable);
  }

  /**
   * Skips nulls and swallows each IOException from close, so one failed close does not stop the
   * remaining ones.
   */
  public static void closeAll(Closeable... closeables) {
    if (closeables == null) {
      return;
    }
    for (Closeable closeable : closeables) {
      if (closeable != null) {
        try {
          closeable.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /*将源文件刪除*/
  public static void copyFile(File src, File des) throws IOException {
    InputStream is = null;
    OutputStream os = null;
    try {
      is = new FileInputStream(src);
      os = new FileOutputStream(des);
      byte[] bt = new byte[2048];
      int readLen = 0;
      while ((readLen = is.read(bt)) != -1) {
        os.write(bt, 0, readLen);
      }
      // The source is deleted only after every byte was written, so a failed copy leaves it in
      // place; the result of delete is not checked.
      src.delete();
    } catch (IOException e) {
      throw rethrow(e);
    } finally {
      closeAll(is, os);
    }
  }

  /**
   * mkdirs failures are not reported, so the returned File may not exist; the same holds for every
   * getter below that creates directories.
   */
  public static File getRifleDir() {
    File file = new File(getCrashCollectorDir(RifleState.appContext));
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  public static File getCrashDir() {
    File file = new File(getRifleDir(), "crash");
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Type 1 maps to java, 2 to native, 3 to exception, anything else to other.
   */
  public static File getCrashTypeDir(int crashType) {
    String crashTypeName = "other";
    switch (crashType) {
      case 1:
        crashTypeName = "java";
        break;
      case 2:
        crashTypeName = "native";
        break;
      case 3:
        crashTypeName = "exception";
        break;
    }
    File file = new File(getCrashDir(), crashTypeName);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Builds crash/<type>/<process>/<timestamp>. mkdirs also returns false when the folder already
   * exists, so a second crash of one type in one process within the same second gets null, as does
   * any create failure.
   */
  public static File createCrashDir(int crashType) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    File rootDir = new File(getSubDir(getCrashTypeDir(crashType)), sanitizeFileName(sdf.format(new Date())));
    if (!rootDir.mkdirs()) {
      ConsoleLogger.logError("create crash root dir error");
      return null;
    }
    return rootDir;
  }

  /**
   * Adds a folder named after the sanitized cached process name to keep each process's files
   * apart; com.example:remote becomes com.example_remote.
   */
  public static File getSubDir(File src) {
    File file = new File(src, sanitizeFileName(getCachedProcessName(RifleState.appContext)));
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Returns logs/<process>, not the logs root.
   */
  public static File getLogDir() {
    File file = new File(getRifleDir(), "logs");
    if (!file.exists()) {
      file.mkdirs();
    }
    return getSubDir(file);
  }

  /**
   * Unlike crash and logs, uploading has no per-process level and is shared by all processes.
   */
  public static File getUploadingDir() {
    File file = new File(getRifleDir(), "uploading");
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  @SuppressLint("MissingPermission")
  public static String getMmuid(Context context) {
    if (!TextUtils.isEmpty(mmuid)) {
      return mmuid;
    }
    mmuid = MData.getMmuid(context);
    return mmuid;
  }

  /**
   * Hashes the bytes of s in the platform default charset and prints each byte as two lowercase
   * hex digits, giving 32 characters; byte 0x0A yields "a", padded to "0a". Null or empty input
   * gives "", and if MD5 is unavailable the input is returned unchanged.
   */
  public static String md5(String s) {
    if (TextUtils.isEmpty(s)) {
      return "";
    }
    try {
      byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes());
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < hash.length; i++) {
        StringBuilder tmp = new StringBuilder(Integer.toHexString(hash[i] & 0xFF));
        while (tmp.length() < 2)
          tmp.insert(0, "0");
        hex.append(tmp);
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      return s;
    }
  }
  /*递归删除文件*/
  public static void deleteRecursively(File file) {
    if (file == null) {
      return;
    }
    // listFiles returns null for a plain file or an unreadable directory, so a file argument falls
    // through to the final delete.
    File[] files = file.listFiles();
    if (files != null) {
      for (File child : files) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        } else {
          child.delete();
        }
      }
    }
    // The directory goes last, after its children, because delete fails on a non-empty directory;
    // individual failures are ignored.
    file.delete();
  }

  /**
   * True as soon as any listed process has foreground importance; a null list or any exception
   * gives false.
   */
  public static boolean isAppForeground(Context context) {
    try {
      List<ActivityManager.RunningAppProcessInfo> processInfoList =
          ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
              .getRunningAppProcesses();
      if (processInfoList == null) {
        return false;
      }
      for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processInfoList) {
        if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          return true;
        }
      }
    } catch (Exception e) {
      ConsoleLogger.logThrowable(e);
    }
    return false;
  }
  /*从rifle_config.json中读取mappingMD5*/
  public static String readMappingMd5(Context context) {
    // Debuggable builds skip the asset and report no mapping hash.
    if (isDebuggable(context)) {
      return "";
    }
    AssetManager am = context.getAssets();
    try {
      InputStream is = am.open("rifle_config.json");
      BufferedInputStream bis = null;
      ByteArrayOutputStream bos = null;
      try {
        bis = new BufferedInputStream(is);
        bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len = -1;
        while ((len = bis.read(buf)) != -1) {
          bos.write(buf, 0, len);
        }
        String rawJson = new String(bos.toByteArray());
        JSONObject jsonObject = new JSONObject(rawJson);
        // optString yields an empty string when mappingMD5 is absent.
        return jsonObject.optString("mappingMD5");
      } catch (IOException e) {
        // Errors are logged here and again by the outer catch, which turns them into ""; a missing
        // asset fails at open and goes straight to the outer catch.
        ConsoleLogger.logThrowable(e);
        throw e;
      } catch (JSONException e) {
        ConsoleLogger.logThrowable(e);
        throw e;
      } finally {
        closeAll(bis, bos);
      }
    } catch (IOException e) {
      ConsoleLogger.logThrowable(e);
      return "";
    } catch (JSONException e) {
      ConsoleLogger.logThrowable(e);
      return "";
    }
  }

  /**
   * Reads FLAG_DEBUGGABLE from the installed package's ApplicationInfo; any failure yields false.
   */
  public static boolean isDebuggable(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (packageInfo == null) {
        return false;
      }
      ApplicationInfo applicationInfo = packageInfo.applicationInfo;
      return (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Exception e) {
      ConsoleLogger.logThrowable(e);
    }
    return false;
  }

  /**
   * Percent of free blocks on the data partition, truncated: 250 free of 1000 gives 25.
   * Multiplying by 100f makes the product a float, so the int block counts used before API 18
   * cannot overflow. Any Throwable gives -1.
   */
  public static int getInternalFreeSpacePercent() {
    try {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        return (int) ((stat.getAvailableBlocks() * 100f) / stat.getBlockCount());
      } else {
        return (int) ((stat.getAvailableBlocksLong() * 100f) / stat.getBlockCountLong());
      }
    } catch (Throwable e) {
      ConsoleLogger.logThrowable(e);
    }
    return -1;
  }

  /**
   * Same computation on the external storage directory, with -1 on any Throwable.
   */
  public static int getExternalFreeSpacePercent() {
    try {
      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        return (int) ((stat.getAvailableBlocks() * 100f) / stat.getBlockCount());
      } else {
        return (int) ((stat.getAvailableBlocksLong() * 100f) / stat.getBlockCountLong());
      }
    } catch (Throwable e) {
      ConsoleLogger.logThrowable(e);
    }
    return -1;
  }

  /**
   * Portrait maps to 2, every other orientation value to 1.
   */
  public static int getScreenOrientation(Context context) {
    int orientation = context.getResources().getConfiguration().orientation;
    return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
  }

  /**
   * Synchronized so only one thread parses /proc/meminfo; the first result, 0 on failure, is kept
   * for the life of the process.
   */
  public static synchronized long getTotalRam() {
    if (cachedTotalRam == -1) {
      long result = 0;
      final File meminfo = new File("/proc/meminfo");
      // A line "MemTotal:       3848908 kB" yields "3848908 kB", upper-cased to "3848908 KB" and
      // parsed to 3848908 × 1024 = 3941281792 bytes.
      final String memTotal = readMemInfoValue(meminfo, "MemTotal");

      if (!TextUtils.isEmpty(memTotal)) {
        final String upperMemTotal = memTotal.toUpperCase(Locale.US);
        try {
          if (upperMemTotal.endsWith("KB")) {
            result = parseMemValue(upperMemTotal, "KB", 1024);
          } else if (upperMemTotal.endsWith("MB")) {
            result = parseMemValue(upperMemTotal, "MB", 1024 * 1024);
          } else if (upperMemTotal.endsWith("GB")) {
            result = parseMemValue(upperMemTotal, "GB", 1024 * 1024 * 1024);
          } else {
            ConsoleLogger.logErrorFormat("Unexpected meminfo format while computing RAM: %s", upperMemTotal);
          }
        } catch (NumberFormatException e) {
          ConsoleLogger.logErrorFormat("Unexpected meminfo format while computing RAM: %s\n%s", upperMemTotal, Log.getStackTraceString(e));
        }
      }
      cachedTotalRam = result;
    }
    return cachedTotalRam;
  }

  /**
   * Splits each line once at the first colon, trimming spaces around it, and returns the rest of
   * the first line whose key equals valueName exactly; null if the file is missing, no line
   * matches or reading fails.
   */
  public static String readMemInfoValue(File meminfo, String valueName) {
    if (!meminfo.exists()) {
      return null;
    }
    String value = null;
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(meminfo), 1024);

      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        final String[] parts = Pattern.compile("\\s*:\\s*").split(line, 2);
        if (parts.length > 1 && parts[0].equals(valueName)) {
          value = parts[1];
          break;
        }
      }
    } catch (Exception e) {
      ConsoleLogger.logThrowable(e);
    } finally {
      closeWithLog(reader, "Failed to close system file reader.");
    }
    return value;

  }

  /**
   * Unlike closeQuietly, logs a failed close.
   */
  public static void closeWithLog(Closeable c, String message) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        ConsoleLogger.logThrowable(e);
      }
    }
  }

  /**
   * Takes the text before the first occurrence of suffix, trims it and multiplies; non-numeric
   * text throws NumberFormatException, which getTotalRam catches.
   */
  public static long parseMemValue(String text, String suffix, int multiplier) {
    return Long.parseLong(text.split(suffix)[0].trim()) * multiplier;
  }

  /**
   * Bytes the system reports as available memory, or -1 if the service call fails.
   */
  public static long getAvailMemory(final Context context) {
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      return mi.availMem;
    } catch (Throwable t) {
      ConsoleLogger.logThrowable(t);
    }
    return -1;
  }

  public static Activity getTopActivity() {
    return PageTracker.getCurrentActivity();
  }

  public static String getCurrentPageName(boolean filterClass) {
    Activity activity = getTopActivity();
    if (activity == null) {
      return "DO_NOT_EXIT_ACTIVITY";
    }
    return getPageName(activity, filterClass);
  }

  /**
   * Weak keys let an activity and its cached name be dropped once the activity is collected;
   * getPageName creates the map lazily.
   */
  public static Map<Activity, String> pageNameCache = null;

  /*获取activity对应的页面名*/
  public static String getPageName(Activity activity, boolean filterClass) {
    if (pageNameCache == null) {
      pageNameCache = new WeakHashMap<>();
    } else {
      // The cache is keyed only by activity, so the name computed on the first call, under that
      // call's filterClass, is returned on later calls whatever filterClass they pass.
      final String cachedPageName = pageNameCache.get(activity);
      if (cachedPageName != null) {
        return cachedPageName;
      }
    }
    String providedName = null;
    UserStrategy strategy = RifleState.userStrategy;
    if (strategy != null && strategy.getPageNameProvider() != null) {
      providedName = strategy.getPageNameProvider().getPageName(activity);
    }
    Class<?> clazz = activity.getClass();
    String simpleName = clazz.getSimpleName();
    String className = clazz.getName();
    String result = className;
    // Without filtering, the full class name stays unless the provider gives a different non-empty
    // name: for com.example.MainActivity, provider MainActivity still yields
    // com.example.MainActivity, while Home yields Home. With filtering, the provider name wins,
    // else the simple name MainActivity.
    if (!filterClass) {
      if (!TextUtils.isEmpty(providedName) && !simpleName.equals(providedName)) {
        result = providedName;
      }
    } else {
      if (!TextUtils.isEmpty(providedName)) {
        result = providedName;
      } else {
        result = simpleName;
      }
    }
    pageNameCache.put(activity, result);
    return result;
  }

  /**
   * An Exception raised inside the library's own work can be dropped; an Error (out of memory,
   * stack overflow, linkage) cannot.
   */
  public static boolean isRecoverable(Throwable t) {
    return t instanceof Exception;
  }

  /**
   * Logs and drops a recoverable failure and returns true; any other one is left to the caller,
   * which rethrows it.
   */
  public static boolean handleThrowable(Throwable t) {
    if (!isRecoverable(t)) {
      return false;
    }
    ConsoleLogger.logThrowable(t);
    return true;
  }

  /*未设置策略时使用Builder的默认值*/
  public static UserStrategy createDefaultStrategy(Context context) {
    return new UserStrategy.Builder().build();
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
