/*
 * Buffers tagged log messages in memory and writes them to numbered log_N.txt files in
 * CrashUtils.getLogDir(). append adds entries under lock and schedules a FlushTask each time the
 * buffer size reaches a multiple of 100; a flush drains the buffer into text lines and writes one
 * new file, dropping the lowest-numbered file once five already existed. saveLock serializes
 * flushes, and flushLogToFile also renames the log directory to a caller-given target.
 */
package com.mm.rifle;

import android.os.Build;
import android.text.TextUtils;

import com.mm.rifle.log.LogEntry;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @Desc 日志缓存
 */
public class LogBuffer
{
    /**
     * Guarded by lock; drained and cleared as a whole by drainLogs.
     */
    public List<LogEntry> logs = new LinkedList<>();
    public Lock lock = new ReentrantLock();
    public final Object saveLock = "saveLocker";
    /**
     * Running line number across all drains, never reset; only drainLogs advances it.
     */
    public long sequence = 0;

    public void append(String tag, String message)
    {
        if(TextUtils.isEmpty(message))
            return;
        try {
            lock.lock();
            logs.add(new LogEntry(message, tag, System.currentTimeMillis()));
            // Fires at 100, 200, ... entries; since a flush empties the list, normally once per
            // 100 appends.
            if(logs.size() % 100 == 0)
                TaskExecutor.execute(new FlushTask());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Blank input writes nothing. Files count only when the text between "log_" and ".txt" parses
     * as an int; the new file takes the highest number plus one (1 when none), and the
     * lowest-numbered file is deleted when at least maxFile existed before the write. Example:
     * maxFile 5 with log_1..log_5 writes log_6, then deletes log_1.
     */
    public static void writeLogFile(final int maxFile, final String logs)
    {
        if (logs == null || "".equals(logs.trim()))
        {
            return;
        }

        final File logDir = CrashUtils.getLogDir();
        File[] files = null;

        if ((files = logDir.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name == null)
                    return false;
                int start = name.indexOf("log_");
                int end = name.indexOf(".txt");

                if (start == -1 || end == -1)
                    return false;

                try
                {
                    Integer.parseInt(name.substring(start + 4, end));
                    return true;
                }
                catch (Exception e)
                {
                    ConsoleLogger.logThrowable(e);
                }
                return false;
            }
        })) == null || files.length == 0)
        {
            // A missing or unreadable directory (null from listFiles) is treated like an empty
            // one.
            files = null;
        }
        int newFileSuffix = 1;
        File oldFile = null;
        int fileCount = 0;
        if(files != null){
            newFileSuffix = 0;
            int oldFileSuffix = -1;
            fileCount = files.length;

            for (File file : files)
            {
                String fileSuffix = file.getName().substring(file.getName().lastIndexOf("_") + 1, file.getName().lastIndexOf("."));
                try
                {
                    newFileSuffix = Math.max(newFileSuffix, Integer.parseInt(fileSuffix));
                    if (oldFile == null || Integer.parseInt(fileSuffix) < oldFileSuffix)
                    {
                        oldFile = file;
                        oldFileSuffix = Integer.parseInt(fileSuffix);
                    }
                } catch (Exception e)
                {
                    ConsoleLogger.logThrowable(e);
                }
            }
            newFileSuffix += 1;
        }

        File outFile = new File(logDir, "log_" + (newFileSuffix) + ".txt");
        try
        {
            CrashUtils.writeFile(outFile, logs, true);
        }
        catch (IOException e)
        {
            ConsoleLogger.logThrowable(e);
        }

        if (oldFile != null && fileCount >= maxFile)
        {
            oldFile.delete();
        }
    }

    public void flushLogSync()
    {
        ConsoleLogger.log("saveLog2FileSync, count: %d", sequence);
        synchronized (saveLock)
        {
            String logs = drainLogs();
            writeLogFile(5, logs);
        }
    }

    /**
     * saveLock is reentrant for its holder, so the nested flushLogSync does not block; the whole
     * log directory, not a single file, is renamed to targetFile.
     */
    public void flushLogToFile(File targetFile)
    {
        synchronized (saveLock)
        {
            flushLogSync();
            ConsoleLogger.log("saveLog2File");
            File localFile = CrashUtils.getLogDir();
            localFile.renameTo(targetFile);
        }
    }

    /**
     * Copies and clears the list under lock, then formats outside it so appends are not held up.
     * Each line is sequence|tag|time|message; messages over 2048 UTF-8 bytes are cut to their
     * first 2048 bytes, and newlines become a literal backslash-n so each entry stays on one line.
     */
    public final String drainLogs()
    {
        List<LogEntry> cache;
        try
        {
            lock.lock();
            cache = new ArrayList<>(logs);
            logs.clear();
        }
        finally
        {
            lock.unlock();
        }

        StringBuilder sb = new StringBuilder();
        for (LogEntry entry : cache)
        {
            String message = entry.getMessage();
            byte[] bytes;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                bytes = message.getBytes(StandardCharsets.UTF_8);
            else
                bytes = message.getBytes(Charset.forName("UTF-8"));

            if(bytes.length > 2048)
            {
                ConsoleLogger.log("log split");
                message = new String(bytes, 0, 2048);
            }
            String replace = message.replaceAll("\n", "\\\\n");
            sb.append(sequence).append("|").append(entry.getTag()).append("|")
                    .append(entry.getTime()).append("|").append(replace.trim()).append("\n");
            ++ sequence;
        }
        return sb.toString();
    }

    /**
     * Inner class, so each task flushes the buffer that created it.
     */
    public class FlushTask implements Runnable
    {
        public void run()
        {
            flushLogSync();
        }
    }
}
