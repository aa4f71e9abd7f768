/*
 * Receives start commands and checks two gates: a module dependency check and a runtime permission
 * grant. Each recognised intent action then becomes one or more notification tasks on a normal or
 * a priority queue. onStartCommand runs the gates, handleIntent holds a partial wake lock while
 * dispatchAction picks the queueing method, and each queueing method reads intent extras into a
 * task object. A NotificationWorker gets both queues, the shared lock object and the data store in
 * onCreate, but it starts only once permissions are first granted, and every enqueue notifies that
 * lock. The flags dependenciesPassed and permissionsPassed cache the gate results until a restart
 * action clears them.
 */
package com.garrobex.hub.notifications;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.hub.notifications.datastore.NotificationDataStore;
import com.garrobex.hub.provider.HubMenuProvider;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.garrobex.runtimepermissions.RuntimePermission;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bootstrap.NotificationUtils;
import app.bootstrap.PermissionUtils;
import app.log.Logger;
import permissions.PermissionCallback;

import app.notifications.action.CancelUndoableAction;
import app.notifications.action.ClearAll;
import app.notifications.action.ClearMessage;
import app.notifications.action.ClearThirdPartyAccount;
import app.notifications.action.ClearThirdPartyMessage;
import app.notifications.action.DeleteNotification;
import app.notifications.action.Handle3rdPartyMessage;
import app.notifications.action.BaseNotificationAction;
import app.notifications.action.OpenMessage;
import app.notifications.action.PostNotification;
import app.notifications.action.PostSnooze;
import app.notifications.action.RemoveAccount;
import app.notifications.action.Restart;
import app.notifications.action.Resume;
import app.notifications.action.RunAction;
import app.notifications.action.SettingsChanged;
import app.notifications.action.StartUndoableAction;
import app.notifications.action.SuspendEvent;
import app.notifications.action.SyncCompleteEvent;
import app.notifications.action.SyncStartEvent;

/**
 * A started service that is also the callback for its own permission requests, so a grant hands
 * the request's intent back to handleIntent.
 */
public class NotificationService extends Service implements PermissionCallback {

    /**
     * Set in onCreate; getAppContext returns null while it is unset.
     */
    static NotificationService instance;
    /**
     * Ordinary tasks, appended in the order intents arrive and handed to the worker in onCreate.
     */
    final ConcurrentLinkedQueue<BaseNotificationAction> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Holds the restart, settings-changed and cancel-undoable tasks apart from ordinary ones, and
     * is given to the worker as a separate queue.
     */
    final ConcurrentLinkedQueue<BaseNotificationAction> priorityTaskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Both enqueue methods notify on this monitor after each add; it is also handed to the worker,
     * so it must stay the same object for the service's life.
     */
    final Object queueLock = new Object();
    /**
     * Opened in onCreate; it stays null if opening fails, and the service then stops itself.
     */
    NotificationDataStore dataStore = null;
    NotificationWorker worker = null;
    /**
     * Keeps the worker from being started twice, since grants can recur after a restart action
     * resets permissionsPassed.
     */
    boolean workerStarted = false;
    /**
     * Caches a successful concierge check so later start commands skip it; the restart action
     * clears it.
     */
    boolean dependenciesPassed = false;
    /**
     * True once a grant arrives; while false, start commands request permissions instead of being
     * handled.
     */
    boolean permissionsPassed = false;

    /**
     * The size is the queue length just after the add, read while that queue is still locked.
     */
    private void logQueueSize(long size, boolean priority) {
        if (priority) {
            Logger.info("NOTIF", "Added priority task. New queue size: %d", size);
        } else {
            Logger.info("NOTIF", "Added task. New queue size: %d", size);
        }
    }

    private void addPriorityTask(BaseNotificationAction task) {
        // Locking the queue keeps the add and the logged size together, so another enqueue cannot
        // land between them and skew the count; the concurrent queue needs no lock for the add
        // alone.
        synchronized (priorityTaskQueue) {
            priorityTaskQueue.add(task);
            logQueueSize(priorityTaskQueue.size(), true);
        }
        // Java requires holding queueLock's monitor to call notify, or it throws
        // IllegalMonitorStateException; this wakes one thread waiting on the lock, if any. The
        // queue lock is released first, so the two locks are never held at once.
        synchronized (queueLock) {
            queueLock.notify();
        }
    }

    private void addTask(BaseNotificationAction task) {
        // Same lock, add, log and notify order as addPriorityTask, applied to the normal queue.
        synchronized (taskQueue) {
            taskQueue.add(task);
            logQueueSize(taskQueue.size(), false);
        }
        synchronized (queueLock) {
            queueLock.notify();
        }
    }

    private void queueCancelUndoableAction(Intent intent) {
        Logger.info("NOTIF", "buildCancelUndoableActionFromIntent");
        if (CancelUndoableAction.isValid(intent)) {
            // Cancel goes on the priority queue, while the matching StartUndoableAction goes on
            // the normal one.
            addPriorityTask(new CancelUndoableAction(intent));
        }
    }

    private void queueClearAll(Intent intent) {
        Logger.info("NOTIF", "buildClearAllNotificationsTaskFromIntent");
        // Defaults to false here, whereas queueSuspend defaults the same extra to true.
        boolean excludeLevel1 = intent.getBooleanExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1", false);
        // A null list queues nothing; each account id gets its own ClearAll, so ids 4 and 9 yield
        // two tasks in that order.
        List<Long> accountIds = ClearAll.getAccountIds(intent);
        if (accountIds != null) {
            for (long accountId : accountIds) {
                addTask(new ClearAll(accountId, excludeLevel1));
            }
        }
    }

    private void queueClearNotification(Intent intent) {
        Logger.info("NOTIF", "buildClearNotificationTaskFromIntent");
        if (ClearMessage.isValid(intent)) {
            String messageUri = intent.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI");
            // Missing account id and message state extras fall back to 0.
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            long msgState = intent.getLongExtra("com.garrobex.intent.extra.MSG_STATE", 0);
            String fromEmailAddress = intent.getStringExtra("com.garrobex.intent.extra.FROM_EMAIL_STRING");
            addTask(new ClearMessage(messageUri, accountId, msgState, fromEmailAddress));
        }
    }

    private void queueDelete(Intent intent) {
        Logger.info("NOTIF", "buildDeleteTaskFromIntent");
        if (DeleteNotification.isValid(intent)) {
            int notificationId = intent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0);
            addTask(new DeleteNotification(notificationId));
        }
    }

    private void queueConsumedAccount(Intent intent) {
        Logger.info("NOTIF", "buildHandle3rdPartyMsgConsumedAccountTaskFromIntent");
        if (ClearThirdPartyAccount.isValid(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            addTask(new ClearThirdPartyAccount(accountId));
        }
    }

    private void queueConsumedMessage(Intent intent) {
        Logger.info("NOTIF", "buildHandle3rdPartyMsgConsumedTaskFromIntent");
        if (ClearThirdPartyMessage.isValid(intent)) {
            String messageUri = intent.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI");
            // Checked again after isValid; a null or empty URI is logged together with the extras
            // and no task is queued.
            if (messageUri == null || messageUri.isEmpty()) {
                Logger.warn("NOTIF", "Invalid intent: %s and extras: %s",
                        intent, intent.getExtras());
            } else {
                addTask(new ClearThirdPartyMessage(messageUri));
            }
        }
    }

    private void queueThirdPartyMessage(Intent intent) {
        Logger.debug("NOTIF", "buildHandle3rdPartyMsgTaskFromIntent");
        if (Handle3rdPartyMessage.isValid(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            String messageUri = intent.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI");
            // Both values must be present: an account id of 0, which is also the default for a
            // missing extra, or a null or empty URI logs the intent and queues nothing.
            if (accountId != 0 && (messageUri != null && !messageUri.isEmpty())) {
                Handle3rdPartyMessage task = new Handle3rdPartyMessage(accountId,
                        messageUri);
                Logger.info("NOTIF", "adding handling for 3rd party message to queue with " +
                        "messageUri = %s", messageUri);
                addTask(task);
            } else {
                Logger.warn("NOTIF", "Invalid intent: %s and extras: %s",
                        intent, intent.getExtras());
            }
        }
    }

    private void queueAction(Intent intent) {
        Logger.info("NOTIF", "buildNotificationActionTaskFromIntent");
        if (RunAction.isValid(intent)) {
            int notificationId = intent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0);
            boolean startAsService = intent.getBooleanExtra("com.garrobex.intent.extra.START_AS_SERVICE", false);
            int actionId = intent.getIntExtra("com.garrobex.intent.extra.ACTION_ID", 0);
            // Defaults to true, so undoable actions stay allowed unless the sender sets this extra
            // to false.
            boolean allowUndoableActions = intent.getBooleanExtra("com.garrobex.intent.extra.ALLOW_UNDOABLE_ACTIONS", true);
            // Null when the sender supplies no finish intent; it is passed to the task either way.
            PendingIntent finishIntent = intent.getParcelableExtra("com.garrobex.intent.extra.FINISH_INTENT");

            addTask(new RunAction(notificationId, startAsService, actionId, allowUndoableActions,
                    finishIntent));
        }
    }

    /**
     * Reads no intent data and always uses the priority queue.
     */
    private void queueSettingsChanged() {
        Logger.info("NOTIF", "buildNotificationSettingsChangedTaskFromIntent");
        addPriorityTask(new SettingsChanged());
    }

    private void queueOpenMessage(Intent intent) {
        Logger.info("NOTIF", "buildOpenMessageTaskFromIntent");
        if (OpenMessage.isValid(intent)) {
            int notificationId = intent.getIntExtra("com.garrobex.intent.extra.NOTIFICATION_ID", 0);
            boolean startAsService = intent.getBooleanExtra("com.garrobex.intent.extra.START_AS_SERVICE", false);
            PendingIntent finishIntent = intent.getParcelableExtra("com.garrobex.intent.extra.FINISH_INTENT");

            addTask(new OpenMessage(notificationId, startAsService, finishIntent));
        }
    }

    private void queuePostExpiredSnooze(Intent intent) {
        Logger.info("NOTIF", "buildPostExpiredSnoozeNotificationTaskFromIntent");
        if (PostSnooze.isValid(intent)) {
            // Snooze ids and time default to -1, where queuePost uses 0. The entity account id is
            // read under a key with a different prefix from the other extras, so senders must use
            // that exact key.
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", -1);
            long entityAccountId = intent.getLongExtra("blackberry.intent.extra.ENTITY_ACCOUNT_ID", -1);
            String messageUri = intent.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI");
            String mimeType = intent.getStringExtra("com.garrobex.intent.extra.MSG_MIME_TYPE");
            String fromString = intent.getStringExtra("com.garrobex.intent.extra.FROM_STRING");
            String subjectText = intent.getStringExtra("com.garrobex.intent.extra.SUBJECT_TEXT");
            String bodyText = intent.getStringExtra("com.garrobex.intent.extra.BODY_TEXT");
            long receivedTime = intent.getLongExtra("com.garrobex.intent.extra.MSG_SERVER_TIME", -1);

            addTask(new PostSnooze(accountId, entityAccountId, messageUri, mimeType, fromString,
                    subjectText, bodyText, receivedTime));
        }
    }

    private void queuePost(Intent intent) {
        Logger.debug("NOTIF", "buildPostNotificationTaskFromIntent");
        if (PostNotification.isValid(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            String messageUri = intent.getStringExtra("com.garrobex.intent.extra.MESSAGE_URI");
            String mimeType = intent.getStringExtra("com.garrobex.intent.extra.MSG_MIME_TYPE");
            String contactUri = intent.getStringExtra("com.garrobex.intent.extra.CONTACT_URI");
            String contactFrom = intent.getStringExtra("com.garrobex.intent.extra.FROM_STRING");
            String contactAddress = intent.getStringExtra("com.garrobex.intent.extra.FROM_EMAIL_STRING");
            String subjectText = intent.getStringExtra("com.garrobex.intent.extra.SUBJECT_TEXT");
            String bodyText = intent.getStringExtra("com.garrobex.intent.extra.BODY_TEXT");
            // Received time and message state default to 0 when absent.
            long receivedTime = intent.getLongExtra("com.garrobex.intent.extra.MSG_SERVER_TIME", 0);
            long msgState = intent.getLongExtra("com.garrobex.intent.extra.MSG_STATE", 0);
            String customAlertUri = intent.getStringExtra("com.garrobex.intent.extra.CUSTOM_ALERT_URI");

            PostNotification task = new PostNotification(
                    accountId, messageUri, mimeType, contactUri, contactFrom, contactAddress,
                    subjectText, bodyText, receivedTime, customAlertUri, msgState);
            Logger.info("NOTIF", "adding notification to queue with messageUri = " + messageUri);

            addTask(task);
        }
    }

    private void queueRemoveAccount(Intent intent) {
        Logger.info("NOTIF", "buildRemoveAccountTaskFromIntent");
        if (RemoveAccount.isValid(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            addTask(new RemoveAccount(accountId));
        }
    }

    private void queueRestart(Intent intent) {
        Logger.info("NOTIF", "buildRestartNotificationsTaskFromIntent");

        // NotificationStartup sets this to true only for a boot-completed broadcast; otherwise it
        // defaults to false.
        boolean simulateReboot = intent.getBooleanExtra("com.garrobex.intent.extra.IS_REBOOT", false);
        // Same priority queue as the Restart(false) that onCreate queues.
        addPriorityTask(new Restart(simulateReboot));
    }

    private void queueResume(Intent intent) {
        Logger.info("NOTIF", "buildResumeNotificationsTaskFromIntent");
        boolean clearIfSuspended = intent.getBooleanExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATIONS_IF_SUSPENDED", false);
        // One Resume per account id, all sharing the same clear flag; a null list queues nothing.
        List<Long> accountIds = Resume.getAccountIds(intent);
        if (accountIds != null) {
            for (long accountId : accountIds) {
                addTask(new Resume(accountId, clearIfSuspended));
            }
        }
    }

    private void queueStartUndoableAction(Intent intent) {
        Logger.info("NOTIF", "buildStartUndoableActionFromIntent");
        if (StartUndoableAction.isValid(intent)) {
            addTask(new StartUndoableAction(intent));
        }
    }

    private void queueSuspend(Intent intent) {
        Logger.info("NOTIF", "buildSuspendNotificationsTaskFromIntent");
        boolean clearIfSuspended = intent.getBooleanExtra("com.garrobex.intent.extra.CLEAR_NOTIFICATIONS_IF_SUSPENDED", false);
        // Defaults to true, whereas queueClearAll defaults it to false.
        boolean excludeLevel1 = intent.getBooleanExtra("com.garrobex.intent.extra.EXCLUDE_LEVEL1", true);
        List<Long> accountIds = SuspendEvent.parseAccountIds(intent);
        if (accountIds != null) {
            // Tasks interleave per account: ids 3 and 7 with the clear flag set give Suspend(3),
            // ClearAll(3), Suspend(7), ClearAll(7).
            for (long accountId : accountIds) {
                addTask(new SuspendEvent(accountId));
                if (clearIfSuspended) {
                    addTask(new ClearAll(accountId, excludeLevel1));
                }
            }
        }
    }

    private void queueSyncComplete(Intent intent) {
        Logger.info("NOTIF", "buildSyncCompleteTaskFromIntent");
        // Only the sync-complete check gates the task; the account id defaults to 0.
        if (SyncCompleteEvent.isSyncComplete(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            addTask(new SyncCompleteEvent(accountId));
        }
    }

    private void queueSyncStart(Intent intent) {
        Logger.info("NOTIF", "buildSyncStartTaskFromIntent");
        if (SyncStartEvent.isSyncStart(intent)) {
            long accountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", 0);
            addTask(new SyncStartEvent(accountId));
        }
    }

    private void handleIntent(Intent intent) {
        PowerManager.WakeLock wakelock = null;
        // getAppContext reads instance, which onCreate sets before Android delivers any start
        // command. If the power service is unavailable, no wake lock is taken.
        PowerManager pm = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hub:NOTIF");
            wakelock.acquire();
        }
        // The partial wake lock covers only decoding and queueing, not the worker's later
        // processing. Releasing it in finally frees it even if queueing throws.
        try {
            preprocessIntent(intent);
            // A null intent or one with no action is skipped, though the wake lock is still taken
            // and released.
            if ((intent != null) && (intent.getAction() != null)) {
                dispatchAction(intent.getAction(), intent);
            }
        } finally {
            if (wakelock != null) {
                wakelock.release();
            }
        }
    }

    private void preprocessIntent(Intent intent) {

    }

    /**
     * Each action string must match exactly to reach its queueing method; any other value only
     * logs a warning.
     */
    private void dispatchAction(String action, Intent intent) {

        switch (action) {
            case "com.garrobex.intent.action.PIM_NOTIFICATION_RESUME": {
                Logger.info("NOTIF", "ACTION_RESUME_NOTIFICATIONS");
                queueResume(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_ACCOUNT_REMOVED": {
                Logger.info("NOTIF", "ACTION_ACCOUNT_REMOVED");
                // An account removal therefore queues RemoveAccount followed by the suspend tasks
                // built from the same intent. Its account id list and its clear and exclude extras
                // apply to both steps.
                queueRemoveAccount(intent);
                // no break: falls through to the suspend handling
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_SUSPEND": {
                Logger.info("NOTIF", "ACTION_SUSPEND_NOTIFICATIONS");
                queueSuspend(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_POST": {
                Logger.info("NOTIF", "ACTION_POST_NOTIFICATION");
                queuePost(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_POST_EXPIRED_SNOOZE": {
                Logger.info("NOTIF", "ACTION_POST_EXPIRED_SNOOZE_NOTIFICATION");
                queuePostExpiredSnooze(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_OPEN_MESSAGE": {
                Logger.info("NOTIF", "ACTION_OPEN_MESSAGE");
                queueOpenMessage(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_DELETE": {
                Logger.info("NOTIF", "NOTIFICATION_DELETE");
                queueDelete(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_SETTING_CHANGED": {
                Logger.info("NOTIF", "NOTIFICATION_SETTING_CHANGED");
                queueSettingsChanged();
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_UNDOABLE_ACTION_CANCEL": {
                Logger.info("NOTIF", "NOTIFICATION_CANCEL_UNDOABLE_DELETE");
                queueCancelUndoableAction(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_UNDOABLE_ACTION_START": {
                Logger.info("NOTIF", "NOTIFICATION_START_UNDOABLE_DELETE");
                queueStartUndoableAction(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_ACTION": {
                Logger.info("NOTIF", "NOTIFICATION_ACTION");
                queueAction(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_3RD_PARTY_MESSAGE_RECEIVED": {
                Logger.info("NOTIF", "ACTION_HANDLE_3RD_PARTY_MESSAGE_RECEIVED");
                queueThirdPartyMessage(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_HANDLE_3RD_PARTY_MESSAGE_CONSUMED": {
                Logger.info("NOTIF", "ACTION_HANDLE_3RD_PARTY_MESSAGE_CONSUMED");
                queueConsumedMessage(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_HANDLE_3RD_PARTY_MESSAGES_CONSUMED_ACCOUNT": {
                Logger.info("NOTIF", "ACTION_HANDLE_3RD_PARTY_MESSAGES_CONSUMED_ACCOUNT");
                queueConsumedAccount(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR": {
                Logger.info("NOTIF", "ACTION_CLEAR_NOTIFICATION");
                queueClearNotification(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_SYNC_COMPLETE": {
                Logger.info("NOTIF", "ACTION_SYNC_COMPLETE_NOTIFY");
                queueSyncComplete(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_SYNC_START": {
                Logger.info("NOTIF", "ACTION_SYNC_START_NOTIFY");
                queueSyncStart(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_RESTART": {
                Logger.info("NOTIF", "ACTION_RESTART_NOTIFICATIONS");
                queueRestart(intent);
                break;
            }
            case "com.garrobex.intent.action.PIM_NOTIFICATION_CLEAR_ALL": {
                Logger.info("NOTIF", "ACTION_CLEAR_ALL_NOTIFICATIONS");
                queueClearAll(intent);
                break;
            }
            default: {
                // Logs the same action string that handleIntent passed in as action.
                Logger.warn("NOTIF", "Unknown Action: " + intent.getAction());
                break;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Built from fixed package and class names so callers can target the service without a
     * Context; both strings must change if the service is renamed or moved.
     */
    public static ComponentName getComponentName() {
        return new ComponentName("com.garrobex.hub", "com.garrobex.hub.notifications.NotificationService");
    }

    public static Context getAppContext() {
        NotificationService service = instance;
        // Gives the application context rather than the service itself, or null until onCreate has
        // run.
        return service != null ? service.getApplicationContext() : null;
    }

    @Override
    public void onPermissionGranted(PermissionRequest permissionRequest) {
        Logger.debug("NOTIF", "Permission granted!");

        // Set before anything else here, so start commands arriving afterwards skip the permission
        // request and go straight to handleIntent.
        permissionsPassed = true;
        // worker is null when the data store failed to open. workerStarted stops later grants,
        // such as those after a restart, from starting it a second time.
        if (!workerStarted && worker != null) {
            worker.start();
            workerStarted = true;
        }
        // Handles the intent that onStartCommand attached to the permission request.
        handleIntent(permissionRequest.getIntent());
    }

    @Override
    public void onEssentialPermissionDenied(PermissionRequest permissionRequest,
                                   RuntimePermission[] runtimePermissions) {
        // Denials only log. permissionsPassed stays false, so the held intent is not handled and
        // the next start command asks again.
        for (RuntimePermission runtimePermission : runtimePermissions) {
            Logger.debug("NOTIF", "Essential permission denied: %s!", runtimePermission.getPermissionName());
        }
    }

    @Override
    public void onOptionalPermissionDenied(PermissionRequest permissionRequest,
                                           RuntimePermission[] runtimePermissions) {
        for (RuntimePermission runtimePermission : runtimePermissions) {
            Logger.debug("NOTIF", "Optional permission denied: %s!", runtimePermission.getPermissionName());
        }
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // Output goes to the log, not to writer; each queue is locked as the enqueue methods lock
        // it, so a size is never read in the middle of an add and its log line.
        synchronized (taskQueue) {
            Logger.info("NOTIF", "Task queue size: %d", taskQueue.size());
        }
        synchronized (priorityTaskQueue) {
            Logger.info("NOTIF", "Priority task queue size: %d", priorityTaskQueue.size());
        }
        Logger.info("NOTIF", "Concierge Dependencies check passed: %b", dependenciesPassed);
        Logger.info("NOTIF", "BBCI Hub Essential Permissions check passed: %b", permissionsPassed);
        dataStore.dumpDatabase();
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate and again in every onStartCommand, because a service launched
        // with startForegroundService must promptly enter the foreground.
        NotificationUtils.startForegroundNotification(this);
        Logger.loadUserSerialNumber(this);
        super.onCreate();

        // Must be set before the data store is built, since getAppContext reads it.
        instance = this;

        try {
            dataStore = new NotificationDataStore(getAppContext());
            dataStore.open();
        } catch (SQLiteException e) {
            // Stopping here returns before the worker is created, leaving worker null, so later
            // permission grants start nothing.
            Logger.error("NOTIF", e, "Notifications data store is not available, " +
                    "stopping the service.");
            stopSelf();
            return;
        }

        // Created but not started; onPermissionGranted starts it, and tasks queued before then
        // wait in the queues.
        worker = new NotificationWorker(taskQueue, priorityTaskQueue, queueLock, dataStore);
        // Every new service instance begins with a non-reboot restart task on the priority queue.
        addPriorityTask(new Restart(false));
        HubMenuProvider.registerMenuProviders(getAppContext());
    }

    @Override
    public void onDestroy() {
        Logger.verbose("NOTIF", "onDestroy");

        try {
            // The interrupt lets the worker leave any wait, and the join lets it finish with the
            // data store before the store is closed below. If this thread is itself interrupted
            // during the join, the wait ends early and the store is still closed.
            if (worker != null) {
                worker.interrupt();
                worker.join();
            }
        } catch (InterruptedException e) {
            // Do nothing
        }

        if (dataStore != null) {
            dataStore.close();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated for every command, including the priming one, since each startForegroundService
        // call needs it.
        NotificationUtils.startForegroundNotification(this);
        Logger.debug("NOTIF", "onStartCommand");

        // START_STICKY lets the system recreate the service after it is killed and call this with
        // a null intent, which ends here.
        if (intent == null) {
            Logger.debug("NOTIF", "We got a null intent... nothing to do!");
            return Service.START_STICKY;
        }

        // Both startup receivers send this first to bring the service into the foreground; it
        // bypasses the gates entirely.
        if ("com.garrobex.action.START_SERVICE_FOREGROUND".equals(intent.getAction())) {
            Logger.debug("NOTIF", "Priming the service from a broadcast receiver... nothing to do!");
            return Service.START_STICKY;
        }

        if (TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PIM_NOTIFICATION_RESTART")) {
            // A restart redoes the module dependency and permission checks.
            Logger.debug("NOTIF", "Notifications restarted we need to redo our dependencies and permissions checks");
            // Both flags are cleared so the restart intent is handled only after a fresh concierge
            // check and permission request; the already started worker is not started again.
            dependenciesPassed = false;
            permissionsPassed = false;
        }

        // On failure this intent is not handled, and the next start command checks again.
        if (!checkDependencies()) {
            return Service.START_STICKY;
        }

        if (permissionsPassed) {
            handleIntent(intent);
        } else {
            Logger.debug("NOTIF", "Need to check for required permissions");
            // The intent travels with the request and returns through onPermissionGranted once
            // access is granted.
            PermissionUtils.requestPermissionsForService(getAppContext(), this, intent, true);
        }

        return Service.START_STICKY;
    }

    boolean checkDependencies() {
        // Once passed, the result stays cached until a restart action clears it.
        if (dependenciesPassed) {
            return true;
        }

        Logger.verbose("NOTIF", "Need to check module dependencies with concierge");

        // Fails only when the module status is unsatisfied and default-ignored is also not
        // allowed; either one being true lets notifications run.
        if (!ConciergeManager.getInstance().evaluateModuleStatus(this).isSatisfied() &&
                !ConciergeManager.getInstance().isDefaultIgnoredAllowed(getApplicationContext())) {
            Logger.info("NOTIF", "Not running notifications due to concierge failure");
            return false;
        }

        Logger.verbose("NOTIF", "Concierge says module dependencies are okay");
        dependenciesPassed = true;
        return true;
    }
}
