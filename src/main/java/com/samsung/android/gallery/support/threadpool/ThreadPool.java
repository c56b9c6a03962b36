/*
 * Wraps a fixed-size executor in which each Worker is at once the runnable, the future and the job
 * context. A worker runs its job unless the pool is already shut down, stores the result, wakes
 * get() waiters, and then calls the listener on the pool thread. Cancellation covers the whole
 * pool: isCancelled turns true for every job once shutDown runs, and shutDown also calls the
 * cancel listener that each running job set.
 */
package com.samsung.android.gallery.support.threadpool;

import android.os.Process;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on background threads and hands each finished one to its listener. shutDown drops the
 * waiting jobs and cancels the running ones.
 */
public class ThreadPool {
    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();

        void setCancelListener(CancelListener listener);
    }

    public interface CancelListener {
        void onCancel();
    }

    private static final int CORE_POOL_SIZE = 4;
    private static ThreadPool sInstance;
    private final ThreadPoolExecutor mExecutor;
    private final Set<Worker<?>> mRunning = ConcurrentHashMap.newKeySet();

    private ThreadPool(String name, int poolSize) {
        // Core and maximum sizes are equal and the queue is unbounded, so at most poolSize jobs
        // run at once (four for the shared pool) and the rest wait in order.
        mExecutor = new ThreadPoolExecutor(poolSize, poolSize, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new PriorityThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND));
        // Even core threads end after 10 idle seconds, so an unused pool holds no threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public static synchronized ThreadPool getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPool("thread-pool", CORE_POOL_SIZE);
        }
        return sInstance;
    }

    /**
     * One thread, so its jobs run one at a time in submission order.
     */
    public static ThreadPool createPrivateInstance(String name) {
        return new ThreadPool(name, 1);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> worker = new Worker<>(job, listener);
        mExecutor.execute(worker);
        return worker;
    }

    public void shutDown() {
        // Drops queued jobs, which then never run or call their listeners, and interrupts the
        // running threads.
        mExecutor.shutdownNow();
        // Only workers already inside run are in mRunning. A worker that starts after shutdownNow
        // sees isCancelled true and skips its job.
        for (Worker<?> worker : mRunning) {
            worker.cancel();
        }
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private CancelListener mCancelListener;
        private boolean mDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // Registered only while running, so shutDown reaches just the jobs in progress. The
            // finally block removes it even when the job throws.
            mRunning.add(this);
            try {
                if (!isCancelled()) {
                    result = mJob.run(this);
                }
            } finally {
                mRunning.remove(this);
                // If the job throws, get() returns null and the exception skips the listener call
                // below.
                synchronized (this) {
                    mResult = result;
                    mDone = true;
                    notifyAll();
                }
            }
            // Called after the result is published, so get() inside the listener returns at once.
            if (mListener != null) {
                mListener.onFutureDone(this);
            }
        }

        @Override
        public synchronized T get() {
            while (!mDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns null, the same result a cancelled
                    // job gives.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return mResult;
        }

        @Override
        public boolean isCancelled() {
            // Applies to the whole pool: every worker reports cancelled once the executor is shut
            // down.
            return mExecutor.isShutdown();
        }

        void cancel() {
            CancelListener listener;
            // Reads the listener under the lock but calls it outside, so onCancel never runs while
            // this worker's monitor is held.
            synchronized (this) {
                listener = mCancelListener;
            }
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public synchronized void setCancelListener(CancelListener listener) {
            mCancelListener = listener;
        }
    }
}
