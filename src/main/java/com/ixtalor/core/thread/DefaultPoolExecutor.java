package com.ixtalor.core.thread;

import com.ixtalor.core.util.LogUtil;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared background executor. Its one worker runs tasks in the order they were given, so a
 * read of the account store that follows a write sees that write.
 */
public class DefaultPoolExecutor extends ThreadPoolExecutor {

    private static final DefaultPoolExecutor INSTANCE = new DefaultPoolExecutor();

    public static DefaultPoolExecutor getDefault() {
        return INSTANCE;
    }

    private DefaultPoolExecutor() {
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new WorkerFactory());
    }

    /**
     * Runs the task on the pool and blocks the caller until it returns its value; null when the
     * task throws. A pool task that calls this runs the callable in place, since the worker it
     * would wait on is its own thread.
     */
    public <T> T execute(Callable<T> callable) {
        try {
            if (Thread.currentThread() instanceof Worker) {
                return callable.call();
            }
            return submit(callable).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            LogUtil.e("任务被中断", e);
        } catch (ExecutionException e) {
            LogUtil.e("任务执行失败", e.getCause());
        } catch (Exception e) {
            LogUtil.e("任务执行失败", e);
        }
        return null;
    }

    private static class Worker extends Thread {
        Worker(Runnable runnable, String name) {
            super(runnable, name);
            // Never keeps the process alive on its own.
            setDaemon(true);
        }
    }

    private static class WorkerFactory implements ThreadFactory {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            return new Worker(runnable, "XTSDK-pool-" + count.incrementAndGet());
        }
    }
}
