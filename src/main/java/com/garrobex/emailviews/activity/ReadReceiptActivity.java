/*
 * Marks messages read one at a time and decides per message whether to send a read receipt, asking
 * the user when needed. onCreate loads one message list, or for a multi-select launch groups the
 * lists by account and launches items that need no prompt directly. processNextBundle takes the
 * bundle at processedCount, then either shows a confirmation dialog or starts a MarkReadTask.
 * Finishing a task, or dismissing the dialog, increments processedCount and calls
 * processNextBundle again; the activity moves on to the next account when a list is used up and
 * finishes when none remain.
 */
package com.garrobex.emailviews.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;

import androidx.appcompat.app.AppCompatActivity;

import app.attachment.AttachmentService;
import app.log.Logger;
import resources.StopAccountTask;
import app.resources.StringIds;
import app.theme.ThemeFlavour;
import app.theme.ThemeManager;

import com.garrobex.emailviews.ui.ReadReceiptsConfirmationDialog;
import com.garrobex.menu.MenuItemDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Takes a list of tracking bundles and handles the event of a user marking the bundles as read, based on the
 * tracking bundles requests for receipts and whether the user has already chosen a reply for the account.</p>
 */
public class ReadReceiptActivity extends AppCompatActivity implements ReadReceiptsConfirmationDialog.ReadReceiptListener {

    private static final String TAG = "ReadReceiptActivity";

    /**
     * Accounts still waiting to be processed; the current account's list is removed from here into
     * pendingBundles.
     */
    private HashMap<Long, ArrayList<Bundle>> bundlesByAccount;
    private ArrayList<Bundle> pendingBundles;
    /**
     * Per-account receipt choice, stored only when the user asks for it to be remembered; a null
     * entry means ask.
     */
    private LongSparseArray<Boolean> readReceiptPrompts;
    private MarkReadTask markReadTask;
    /**
     * Index into pendingBundles of the bundle being handled; reset to zero when switching
     * accounts.
     */
    private AtomicInteger processedCount = new AtomicInteger(0);
    /**
     * Keeps a restart of the activity from calling processNextBundle again and opening a second
     * dialog for the same bundle.
     */
    private boolean processingStarted;
    private long accountId;
    private AttachmentService messageService;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Registers a dark, a light and a named theme flavour for this activity, after the base
        // context is attached.
        ThemeManager themeManager = ThemeManager.getInstance(this);
        themeManager.registerActivityFlavour(this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        themeManager.getDarkFlavour(),
                        StopAccountTask.STYLE_RES)
                        .build());
        themeManager.registerActivityFlavour(this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        themeManager.getLightFlavour(),
                        StopAccountTask.NIGHT_STYLE_RES)
                        .build());
        themeManager.registerActivityFlavour(this,
                new ThemeFlavour.ThemeFlavourBuilder(
                        getResources().getString(StringIds.themeFlavourName),
                        StopAccountTask.STYLE_RES)
                        .setNightStyleRes(StopAccountTask.NIGHT_STYLE_RES)
                        .build());
    }

    /**
     * Sorts the multi-selected tracking bundles by account so that account specific prompt preferences can be kept
     * during the execution of the activity.
     */
    private void groupBundlesByAccount(Intent intent) {
        bundlesByAccount = new HashMap<>();
        // Items that need no prompt are launched directly and never enter the grouped lists.
        Iterator<MenuItemDetails> iterator = intent.<MenuItemDetails>getParcelableArrayListExtra("com.garrobex.menu.service.multiselect").iterator();
        while (iterator.hasNext()) {
            MenuItemDetails details = iterator.next();
            boolean requiresPrompt = details.getBooleanExtra("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false);
            if (!requiresPrompt) {
                details.launchItem(this);
                continue;
            }
            Intent originalIntent = details.getIntent();
            long accountId = originalIntent.getLongExtra("account_id", -1L);
            ArrayList<Bundle> bundles = originalIntent.getParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");
            // Several items from one account are merged into a single list, so the remembered
            // choice for that account covers all of them.
            ArrayList<Bundle> currentBundles = bundlesByAccount.get(accountId);
            if (currentBundles != null) {
                currentBundles.addAll(bundles);
                bundlesByAccount.put(accountId, currentBundles);
            } else {
                bundlesByAccount.put(accountId, bundles);
            }
        }
        // With nothing to prompt, an empty list makes processNextBundle see 0 == 0 with no
        // accounts left and finish at once.
        if (bundlesByAccount.isEmpty()) {
            pendingBundles = new ArrayList<Bundle>();
            return;
        }
        // Takes an arbitrary first account, since HashMap iteration order is unspecified.
        accountId = bundlesByAccount.keySet().iterator().next();
        pendingBundles = bundlesByAccount.remove(accountId);
    }

    private void markMessageRead(String entityUri, long accountId, boolean sendReply) {
        markReadTask = new MarkReadTask(accountId, entityUri, sendReply, this);
        markReadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Processes the tracking bundles by either displaying a dialog box asking the user whether they want to send a
     * read receipt for this particular tracking bundle, or marking the message read.
     */
    private void processNextBundle() {
        // Example: three bundles, processedCount reaches 3, so the next account's list is loaded
        // with the count reset to 0, or the activity finishes when no account is left.
        if (processedCount.get() == pendingBundles.size()) {
            // Completed all the bundles for account
            if (bundlesByAccount == null || bundlesByAccount.keySet().isEmpty()) {
                finish();
                return;
            } else {
                processedCount.set(0);
                accountId = bundlesByAccount.keySet().iterator().next();
                pendingBundles = bundlesByAccount.remove(accountId);
                // A missing or empty list for the next account ends the activity here.
                if (pendingBundles == null || pendingBundles.isEmpty()) {
                    finish();
                    return;
                }
            }
        }
        Bundle bundle = pendingBundles.get(processedCount.get());
        boolean requiresPrompt = bundle.getBoolean("com.garrobex.intent.extra.REQUIRES_READ_RECEIPT_PROMPT", false);
        String entityUri = bundle.getString("entity_uri");

        if (requiresPrompt) {
            Boolean sendReply = readReceiptPrompts.get(accountId);
            // No remembered choice: the dialog answers through onReceiptConfirmed or
            // onReceiptDismissed, which continue the loop.
            if (sendReply == null) {
                String sender = bundle.getString("sender");
                String subject = bundle.getString("subject");
                ReadReceiptsConfirmationDialog.newInstance(accountId, entityUri, subject, sender)
                        .show(getSupportFragmentManager(), ReadReceiptActivity.class.getSimpleName());
            } else {
                markMessageRead(entityUri, accountId, readReceiptPrompts.get(accountId));
            }
        } else {
            // Bundles without a prompt flag are marked read with sendReply true.
            markMessageRead(entityUri, accountId, true);
        }
    }

    @Override
    public void onReceiptConfirmed(String entityUri, boolean sendReply, boolean forever) {
        if (forever) {
            // Only a remembered answer is stored, so later bundles of this account skip the
            // dialog.
            readReceiptPrompts.put(accountId, sendReply);
        }
        // processedCount is not advanced here; the task's onPostExecute does it after marking
        // completes.
        markMessageRead(entityUri, accountId, sendReply);
    }

    @Override
    public void onReceiptDismissed() {
        // A dismissed dialog skips this bundle without marking it read.
        processedCount.getAndIncrement();
        processNextBundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readReceiptPrompts = new LongSparseArray<Boolean>();
        Intent originalIntent = getIntent().getParcelableExtra("original_intent");
        // Needed so MenuItemDetails parcelables in the extras can be unparceled.
        originalIntent.setExtrasClassLoader(MenuItemDetails.class.getClassLoader());
        if (originalIntent.getExtras() != null &&
            originalIntent.getExtras().containsKey("com.garrobex.menu.service.multiselect")) {

            groupBundlesByAccount(originalIntent);

        } else {

            accountId = originalIntent.getLongExtra("account_id", -1L);
            pendingBundles = originalIntent.getParcelableArrayListExtra("com.garrobex.intent.extra.TRACKING_BUNDLES_LIST");
            // Without a list, the intent's own extras are treated as the single bundle.
            if (pendingBundles == null) {
                pendingBundles = new ArrayList<Bundle>();
                pendingBundles.add(originalIntent.getExtras());
            }

        }

        try {
            // Built once for the account in accountId at this point; if creation fails the field
            // stays null and each MarkReadTask logs and returns without marking.
            messageService = new AttachmentService(accountId, this);
        } catch (AttachmentService.ServiceException e) {
            Logger.error(TAG, e, "onCreate: Failed to create MessageService!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (markReadTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no further bundle is processed after
            // destruction.
            markReadTask.cancel(true);
        }
        if (messageService != null) {
            messageService.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Processing begins on the first start only; later starts leave the current bundle as it is.
        if (!processingStarted) {
            processingStarted = true;
            processNextBundle();
        }
    }

    private static class MarkReadTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference keeps the background task from holding a destroyed activity alive; a
         * cleared reference ends the task without marking.
         */
        final WeakReference<ReadReceiptActivity> activityRef;
        final long accountId;
        final String entityUri;
        final boolean markRead;

        MarkReadTask(long accountId, String entityUri, boolean markRead, ReadReceiptActivity activity) {
            this.accountId = accountId;
            this.entityUri = entityUri;
            this.markRead = markRead;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void ... params) {
            ReadReceiptActivity activity = activityRef.get();
            if (activity != null) {
                if (activity.messageService == null) {
                    Logger.log(TAG, "Could not establish MessagingService connection");
                    return null;
                }

                // Waits up to 5000 ms for the service connection before giving up on this message.
                activity.messageService.waitForConnection(5000L);
                if (!activity.messageService.isConnected()) {
                    Logger.log(TAG, "Could not establish MessagingService connection");
                    return null;
                }

                // Send or suppress the read receipt depending on the user's selection.
                long entityStatusFlags = 128L;
                // markRead carries the user's sendReply choice and selects which of the two flag
                // values is passed.
                if (!markRead) {
                    entityStatusFlags = 18014398509482112L;
                }

                activity.messageService.markMessageRead(accountId, entityUri, entityStatusFlags);
            } else {
                Logger.log(TAG, "Unable to mark message read, no reference to activity");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after every doInBackground exit, successful or not, so a
            // failed mark still advances to the next bundle.
            ReadReceiptActivity activity = activityRef.get();
            if (activity != null) {
                activity.processedCount.getAndIncrement();
                activity.processNextBundle();
            }
        }

    }
}
