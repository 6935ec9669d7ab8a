/*
 * Runs submitted tasks on a shared thread pool that is created on the first execute and torn down
 * by stopIfIdle once its work queue is empty. Both methods are synchronized on the singleton, so
 * pool creation, submission and shutdown never interleave. Tasks wait in a queue bounded at 128.
 * When both the pool and the queue are full, the submission is rejected and all waiting tasks are
 * cleared.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class WorkQueueManager {
    private final static String TAG = "EventQueueManager";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core threads equal the CPU count minus one, clamped to the range 2 to 4. With 8 CPUs this
     * gives min(7,4)=4; with 2 CPUs it gives max(2,1)=2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * Because the queue is bounded, threads beyond the core count are only started once 128 tasks
     * are waiting. With 8 CPUs the cap is 17.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int QUEUE_CAPACITY = 128;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Numbering continues across every pool this static factory serves, so names keep
            // counting up after a stop and restart.
            return new Thread(r, MessageBuilder.begin("AsyncTask #").append(threadNumber.getAndIncrement()).toString());
        }
    };
    private static WorkQueueManager instance = new WorkQueueManager();
    private ExecutorService executor = null;
    private BlockingQueue<Runnable> queue = null;

    private WorkQueueManager() {
    }

    public static WorkQueueManager getInstance() {
        return instance;
    }

    public synchronized void stopIfIdle() {
        // Must only be called while a pool exists, because queue is null before the first execute
        // and after a stop.
        ChocolateLogger.d(TAG, "Removed Event Size : " + queue.size());
        if (queue.isEmpty()) {
            if (executor != null) {
                // shutdown lets queued and running tasks finish but accepts no new ones, and the
                // next execute then builds a fresh pool.
                executor.shutdown();
            }
            executor = null;
            queue = null;
            ChocolateLogger.d(TAG, "No Event in Queue so Stopped...");
        } else {
            ChocolateLogger.d(TAG, "Process Next Event from Queue...");
        }
    }

    public synchronized void execute(Runnable command) {
        try {
            ChocolateLogger.d(TAG, "Added Event in QueueManager...");
            if (executor == null) {
                ChocolateLogger.d(TAG, "Executor Created...");
                queue = new LinkedBlockingQueue<Runnable>(QUEUE_CAPACITY);
                executor = new ThreadPoolExecutor(
                        CORE_POOL_SIZE,
                        MAX_POOL_SIZE,
                        KEEP_ALIVE_SECONDS,
                        TimeUnit.SECONDS,
                        queue,
                        threadFactory
                );
            }
            // submit wraps the task in a Future that is discarded here, so an exception thrown by
            // the task is held in that Future and not reported.
            executor.submit(command);
            ChocolateLogger.d(TAG, "Add Event Ended...");
        } catch (RejectedExecutionException reject) {
            ChocolateLogger.info(TAG, reject);
            // Clearing drops every task still waiting, not just the rejected one, so none of them
            // will run.
            queue.clear();
        }
    }

}
