/*
 * Runs an upload on TaskExecutor and holds the calling thread on a shared monitor until the task
 * clears uploading and notifies, or a timeout passes. uploadFile reports UserInfoStore.upload's
 * result through uploadResult; uploadPending sends the page names drained from PageTracker and
 * always waits at most timeoutMillis.
 */
package com.mm.rifle;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class FastUploader {
  public boolean uploading = true;
  public long timeoutMillis;
  public AtomicBoolean uploadResult = new AtomicBoolean(false);

  public FastUploader() {
    // Default wait limit of 2000 ms.
    this(2 * 1000L);
  }

  public FastUploader(long timeoutMillis) {
    this.timeoutMillis = timeoutMillis;
  }

  public boolean uploadFile(final File file, boolean wait) {
    // Set before the task is queued, so a task that finishes before the caller takes the monitor
    // leaves it false and the caller skips waiting.
    uploading = true;
    TaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        uploadResult.set(UserInfoStore.upload(file));
        synchronized ("FastUploader") {
          uploading = false;
          "FastUploader".notifyAll();
        }
      }
    });
    synchronized ("FastUploader") {
      if (uploading) {
        try {
          // without wait set the caller blocks until the upload finishes
          if (!wait) {
            "FastUploader".wait();
          } else {
            "FastUploader".wait(timeoutMillis);
          }
        } catch (InterruptedException e) {
          ConsoleLogger.logThrowable(e);
          Thread.currentThread().interrupt();
        }
      }
      // After a timeout the upload may still be running; the value returned is whatever
      // uploadResult holds at that moment.
      return uploadResult.get();
    }
  }

  public void uploadPending() {
    uploading = true;
    TaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          String[] names = PageTracker.drainPageNames();
          if (names != null && names.length > 0) {
            PageHistoryUploader.upload(names);
          }
        } catch (Throwable t) {
          // Failures are caught so the task still reaches the notify below and releases the
          // waiting caller.
          ConsoleLogger.logThrowable(t);
        }
        synchronized ("FastUploader") {
          uploading = false;
          "FastUploader".notifyAll();
        }
      }
    });
    synchronized ("FastUploader") {
      if (uploading) {
        try {
          "FastUploader".wait(timeoutMillis);
        } catch (InterruptedException e) {
          ConsoleLogger.logThrowable(e);
          Thread.currentThread().interrupt();
        }
      }
    }
  }
}
