/*
 * Pairs a main-thread executor with a WorkerExecutor. The main-thread executor posts each task to
 * a Handler on the main Looper, and the WorkerExecutor wraps the executor given to the
 * constructor.
 */
package app.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import executor.WorkerExecutor;

public class AppExecutors implements ExecutorProvider {
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            // post only queues the task, so execute returns at once, even when it is called on the
            // main thread.
            mainHandler.post(runnable);
        }
    };

    private final WorkerExecutor workerExecutor;

    public AppExecutors(Executor executor) {
        this.workerExecutor = new WorkerExecutor(executor);
    }

    @Override
    public Executor getMainExecutor() {
        return mainExecutor;
    }

    @Override
    public WorkerExecutor getWorkerExecutor() {
        return workerExecutor;
    }
}
