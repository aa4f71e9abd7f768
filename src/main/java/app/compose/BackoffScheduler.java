package app.compose;

import android.os.Handler;

import app.log.Clock;
import app.log.LogTag;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Run a {@link Runnable} after a quiet period. Multiple requests over a short period of time
 * will be coalesced into a single (delayed) run.
 */
public class BackoffScheduler {
    private static final String logTag = LogTag.getTag();
    /**
     * One timer thread is shared by every scheduler built with the public constructor.
     */
    private static Timer sharedTimer = new Timer();
    private final String name;
    private final Runnable action;
    private final Timer timer;
    private final Handler handler;
    private final Clock clock;
    private final int minDelay;
    private final int maxDelay;
    private int currentDelay;
    /**
     * Holds the time of the last schedule() call, not of the last run. Backoff is measured between
     * requests.
     */
    private long lastRunMillis;
    private ScheduledTask pendingTask;

    /**
     * See {@link #BackoffScheduler(String, Runnable, Handler, int, int, Clock, Timer)}.
     */
    public BackoffScheduler(String name, Runnable action, Handler handler, int minDelay,
            int maxDelay) {
        this(name, action, handler,  minDelay, maxDelay, Clock.SYSTEM, sharedTimer);
    }

    private boolean isPending() {
        return pendingTask != null;
    }

    /**
     * Run the action after a quiet period.
     */
    public void schedule() {
        // The delay grows even while a task is pending, but a pending task keeps its original
        // time. Only the next scheduled task uses the larger delay.
        backoff();
        if (!isPending()) {
            pendingTask = new ScheduledTask();
            timer.schedule(pendingTask, currentDelay);
        }
    }

    /**
     * Calls within 500 ms of the previous one double the delay, capped at maxDelay. A longer gap
     * resets it to minDelay. With min 100 and max 1000, the delays go 100, 200, 400, 800, 1000.
     * With a minDelay of 0 the delay never grows.
     */
    void backoff() {
        long now = clock.now();
        if (now - lastRunMillis <= 500) {
            currentDelay *= 2;
            if (currentDelay >= maxDelay) {
                currentDelay = maxDelay;
            }
        } else {
            currentDelay = minDelay;
        }
        lastRunMillis = now;
    }

    private class ScheduledTask extends TimerTask {
        private boolean cancelled;

        private class TaskRunnable implements Runnable {
            @Override
            public void run() {
                // Cleared on the handler thread before the action runs, so a schedule() call made
                // from inside the action queues a fresh run.
                pendingTask = null;
                // Skip the action if the task was cancelled.
                if (!cancelled) {
                    action.run();
                }
            }
        }

        @Override
        public boolean cancel() {
            // The flag also stops a runnable that was already posted to the handler, which
            // TimerTask.cancel alone cannot do.
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            // The timer thread only posts the work, so the action always runs on the handler's
            // thread.
            handler.post(new TaskRunnable());
        }
    }

    /**
     * @param name The name of this scheduler.
     * @param action The action to run.
     * @param handler The handler to run the action on.
     * @param minDelay The delay used when no other run has occurred recently.
     * @param maxDelay The max delay.
     * @param clock A clock.
     * @param timer A timer.
     */
    BackoffScheduler(String name, Runnable action, Handler handler, int minDelay, int maxDelay,
            Clock clock, Timer timer) {
        if (maxDelay < minDelay) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.action = action;
        this.clock = clock;
        this.timer = timer;
        this.handler = handler;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        currentDelay = minDelay;
    }
}
