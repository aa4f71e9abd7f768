/*
 * Runs a background thread that drains two shared task queues, priority first, and passes each
 * action to a NotificationTaskHandler. A partial wake lock is held while tasks run and released
 * while the thread waits on the shared queueLock. A wait ends only when another thread notifies
 * queueLock or this thread is interrupted. Interruption is the only way out of the loop, and the
 * wake lock is released on exit if it is still held.
 */
package com.garrobex.hub.notifications;

import android.content.Context;
import android.os.PowerManager;

import app.log.Logger;
import app.notifications.action.BaseNotificationAction;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import notify.account.AccountDetailsCache;

import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationWorker extends Thread {
    private final ConcurrentLinkedQueue<BaseNotificationAction> normalQueue;
    private final ConcurrentLinkedQueue<BaseNotificationAction> priorityQueue;
    /**
     * The queues and this lock come from the constructor's caller, so other threads can add tasks
     * and notify the worker.
     */
    private final Object queueLock;
    private NotificationDataStore dataStore;

    NotificationWorker(
            ConcurrentLinkedQueue<BaseNotificationAction> normalQueue,
            ConcurrentLinkedQueue<BaseNotificationAction> priorityQueue, Object queueLock,
            NotificationDataStore dataStore) {
        this.normalQueue = normalQueue;
        this.priorityQueue = priorityQueue;
        this.queueLock = queueLock;
        this.dataStore = dataStore;
    }

    private void runLoop(PowerManager powerManager) {

        final PowerManager.WakeLock mutex =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hub:NOTIF");
        try {
            mutex.acquire();
            while (true) {

                processTasks();

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                //noinspection SynchronizationOnLocalVariableOrMethodParameter (queueLock is final)
                synchronized (queueLock) {
                    try {
                        Logger.debug("NOTIF", "[Worker] waiting");
                        // The wake lock is released before waiting so the device can sleep while
                        // idle, and it is reacquired before the next processing pass.
                        mutex.release();
                        //noinspection WaitNotInLoop (exit condition is interruption)
                        if (priorityQueue.isEmpty() && normalQueue.isEmpty()) {
                            queueLock.wait();
                        }
                        mutex.acquire();
                    } catch (InterruptedException e) {
                        // wait had been interrupted, exit the loop
                        Logger.info("NOTIF", "NotificationWorker interrupted");
                        break;
                    }
                }
            }
        } finally {
            //noinspection ConstantConditions
            if (mutex != null && mutex.isHeld()) {
                mutex.release();
            }
        }
    }

    private void processTasks() {

        // A new handler and account cache are built for each pass, so cached account details last
        // only until the queues are next drained.
        NotificationTaskHandler handler =
                new NotificationTaskHandler(dataStore, new AccountDetailsCache());

        BaseNotificationAction task;
        // Interruption is checked before each task, so a pending interrupt ends the pass even if
        // tasks remain queued.
        while (!Thread.currentThread().isInterrupted()
                && (task = takeNextTask()) != null) {
            Logger.verbose("NOTIF", "[Worker] NotificationWorker.run starting [%s]", task);

            long taskStart = System.currentTimeMillis();
            handler.dispatch(task);
            long taskDuration = System.currentTimeMillis() - taskStart;

            Logger.verbose("NOTIF", "[Worker] NotificationWorker.run done [%s] took %d ms", task, taskDuration);
        }
    }

    /**
     * The priority queue is always polled first, so normal tasks run only when it is empty; null
     * means both queues were empty.
     */
    BaseNotificationAction takeNextTask() {
        BaseNotificationAction task;
        synchronized (priorityQueue) {
            if ((task = priorityQueue.poll()) != null) {
                Logger.debug("NOTIF", "[Worker] Starting priority task off queue. Remaining queue size: %d",
                        priorityQueue.size());
                return task;
            }
        }

        synchronized (normalQueue) {
            if ((task = normalQueue.poll()) != null) {
                Logger.debug("NOTIF", "[Worker] Starting task off queue. Remaining queue size: %d",
                        normalQueue.size());
                return task;
            }
        }

        Logger.debug("NOTIF", "[Worker] No tasks in the queue");
        return null;
    }

    @Override
    public void run() {
        Logger.info("NOTIF", "Notification Worker Running");
        final PowerManager powerManager =
                (PowerManager) NotificationService.getAppContext().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the thread ends at once and never processes the queues.
        if(null == powerManager) {
            Logger.wtf("NOTIF", "Could not retrieve PowerManager");
            return;
        }
        runLoop(powerManager);
        Logger.info("NOTIF", "Exiting run loop");

    }
}
