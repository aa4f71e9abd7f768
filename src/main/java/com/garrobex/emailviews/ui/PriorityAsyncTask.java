/*
 * Runs background work on a shared thread pool whose queue orders pending tasks with
 * TaskPriorityComparator, and delivers progress and the result on the main looper.
 * executeOnExecutor moves the task from PENDING to RUNNING, calls onPreExecute, stores the params
 * in the worker and hands the TaskFuture to the executor. The worker calls doInBackground on a
 * pool thread and posts the result to the shared MainThreadHandler, which calls finish on the main
 * thread. finish chooses onCancelled or onPostExecute from the cancelled flag, then marks the task
 * FINISHED; a task can be executed only once.
 */
package com.garrobex.emailviews.ui;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PriorityAsyncTask<Params, Progress, Result> {

    public enum Status2 {
        PENDING,
        RUNNING,
        FINISHED,
    }

    protected abstract int getPriority();

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    /**
     * Called on the main thread by finish in place of onPostExecute when the task was cancelled;
     * result is null if the task was cancelled before doInBackground started.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Created lazily by getMainHandler and shared by every task; guarded by the class lock.
     */
    private static MainThreadHandler mainHandler;

    private volatile Status2 status = Status2.PENDING;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PriorityAsyncTask #" + counter.getAndIncrement());
        }
    };

    private static final TaskPriorityComparator comparator = new TaskPriorityComparator();

    /**
     * Unbounded priority queue, where 11 is only its initial capacity, shared by both executors
     * below.
     */
    private static final BlockingQueue<Runnable> workQueue =
            new PriorityBlockingQueue<Runnable>(11, comparator);

    /**
     * Core and maximum sizes are equal, so with the unbounded queue the pool stays at three
     * threads and extra tasks wait in the queue.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS,
            workQueue, threadFactory);

    public static final Executor singleThreadExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            workQueue, threadFactory);
    private static volatile Executor defaultExecutor = singleThreadExecutor;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as soon as the worker starts, so postResultIfNotCancelled leaves posting to the worker
     * and a result is not posted twice.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private final WorkerCallable<Params, Result> worker =
            new WorkerCallable<Params, Result>() {
                public Result call() {
                    taskInvoked.set(true);
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                    Result result = doInBackground(params);
                    Binder.flushPendingCommands();
                    // postResult sends the result to the main thread and also returns it, so it
                    // becomes the future's value.
                    return postResult(result);
                }
            };

    private final FutureTask<Result> future = new TaskFuture();

    public class TaskFuture extends FutureTask<Result> {
        public PriorityAsyncTask<Params, Progress, Result> getTask() {
            return PriorityAsyncTask.this;
        }

        protected void done() {
           try {
               postResultIfNotCancelled(get());
            } catch (InterruptedException e) {
                Log.w("PriorityAsyncTask", e);
            } catch (ExecutionException e) {
                // A failure in doInBackground is rethrown with its cause instead of being
                // swallowed, and no result is posted.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // Cancelled: a null result is posted only if the worker never started, so finish
                // still runs and calls onCancelled(null).
                postResultIfNotCancelled(null);
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing "
                        + "doInBackground()", t);
            }
        }

        private TaskFuture() {
            super(worker);
        }
    }

    public Status2 getStatus() {
        return status;
    }

    private static Handler getMainHandler() {
        synchronized (PriorityAsyncTask.class) {
            if (mainHandler == null) {
                mainHandler = new MainThreadHandler();
            }

            return mainHandler;
        }
    }

    private Result postResult(Result result) {
        // what 1 marks a result message for MainThreadHandler; the result is the single element of
        // TaskMessage.data.
        getMainHandler().obtainMessage(1,
                new TaskMessage<Result>(this, result)).sendToTarget();
        return result;
    }

    private void postResultIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private void finish(Result result) {
        // Decided by the flag rather than by how the future ended, so a task cancelled while
        // doInBackground ran still gets onCancelled with its result.
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }

        status = Status2.FINISHED;
    }

    protected void onPostExecute(Result result) {

    }

    protected void onProgressUpdate(Progress... values) {

    }

    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped; what 2 routes it to onProgressUpdate on the
        // main thread.
        if (!isCancelled()) {
            getMainHandler().obtainMessage(2,
                    new TaskMessage<Progress>(this, values)).sendToTarget();
        }
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first so finish and publishProgress see it even when the future had
        // already completed and cancel returns false.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(
            Executor exec, Params... params) {
        // Any state but PENDING throws; RUNNING is set before onPreExecute, which runs on the
        // calling thread.
        if (status != Status2.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status2.RUNNING;
        onPreExecute();
        // Params must be stored before execute so the worker's call sees them.
        worker.params = params;
        exec.execute(future);
        return this;
    }
    private static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Runs on the main looper; the codes match postResult (1) and publishProgress (2).
         */
        public void handleMessage(Message msg) {
            TaskMessage<?> result = (TaskMessage<?>) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish((Object) result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }
    private static class TaskMessage<Data> {
        final PriorityAsyncTask task;
        final Data[] data;

        TaskMessage(PriorityAsyncTask task, Data ... data) {
            this.task = task;
            this.data = data;
        }
    }
}
