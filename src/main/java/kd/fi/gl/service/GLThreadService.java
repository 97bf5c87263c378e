package kd.fi.gl.service;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

/**
 * Thread pool of the general ledger. A task runs under the request context of the thread that
 * submitted it.
 */
public class GLThreadService {

    private static final AtomicInteger THREAD_NO = new AtomicInteger();

    /**
     * A cached pool starts a new thread whenever no idle one is free, so concurrent tasks are not
     * bounded. Daemon threads do not keep the JVM running.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gl-thread-" + THREAD_NO.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Submits the task; the caller waits for its result with get(). The task's thread is named
     * after the task while it runs.
     */
    public static <T> Future<T> submitAndGetResult(String taskName, Callable<T> task) {
        // The context is read here, on the submitting thread, because the task runs on a pool
        // thread.
        RequestContext context = RequestContext.get();
        return POOL.submit(() -> {
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            thread.setName(threadName + "-" + taskName);
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                // Only the name is restored. The context set above stays on the pool thread until
                // its next task sets its own.
                thread.setName(threadName);
            }
        });
    }
}
