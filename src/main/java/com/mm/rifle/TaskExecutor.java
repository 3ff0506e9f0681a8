package com.mm.rifle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the library's work off the calling thread. Tasks may wait on other tasks (a crash report
 * waits for its upload), so the pool grows as needed; its threads are daemons.
 */
public class TaskExecutor {

    /**
     * Decides what happens to a task's Throwable: true means it was handled.
     */
    public interface ExceptionFilter {
        boolean filter(Throwable t);
    }

    /**
     * volatile, so a filter set on one thread is seen by the worker threads.
     */
    public static volatile ExceptionFilter exceptionFilter;

    public static final AtomicInteger threadCount = new AtomicInteger();

    /**
     * A cached pool has no cap, so a task that waits on another never keeps that other task from
     * starting.
     */
    public static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "rifle-task-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setExceptionFilter(ExceptionFilter filter) {
        exceptionFilter = filter;
    }

    /**
     * A Throwable that the filter does not handle is rethrown on the worker thread, where it
     * reaches the uncaught-exception handler.
     */
    public static void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // Read once into a local, so a concurrent setExceptionFilter cannot change it
                    // between the null check and the call.
                    ExceptionFilter filter = exceptionFilter;
                    if (filter == null || !filter.filter(t)) {
                        // Compiles because task.run() throws no checked exceptions, so t can only
                        // be unchecked.
                        throw t;
                    }
                }
            }
        });
    }
}
