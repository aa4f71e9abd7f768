/*
 * Adds certificate-based signing and encryption to the compose send path. The encoding spinner
 * picks an Operation, and a background HandlerThread keeps a per-account RecipientCertificateCache
 * up to date. A main-looper handler turns the cache's state into tags on the recipient chips.
 * Before a send, isReadyToSend may block while recipient certificates need attention, may start
 * ValidateCertificatesTask to read the sender's certificate status from a content provider, or may
 * start DownloadAttachmentsTask for a reference message. Those tasks then hand off to the activity
 * or show an error dialog. The sendType field, set from dialog choices, lets the next send skip
 * validation; sendMessage resets it together with lastResult.
 */
package messageview;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.security.KeyChain;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.garrobex.emailviews.ui.compose.controllers.ComposeActivity;
import com.garrobex.emailviews.ui.compose.secureemail.views.SecureEmailEncodingSpinner;
import com.garrobex.emailviews.ui.compose.views.ComposeScreen;
import com.garrobex.emailviews.ui.compose.views.RecipientsFragment;
import com.garrobex.message.service.MessageValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageEmailCertificateValue;
import com.garrobex.security.secureemail.client.message.service.SecureMessageResult;
import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

import app.messageutil.MessageCryptoHelper;
import app.provider2.CertificatesContract;
import app.provider2.DownloadStatusContract;
import app.provider2.SenderCertStatusContract;
import app.provider2.SettingsContract;
import app.resources.IdsMain;
import app.resources.StringIds;
import app.security.SecureMessageService;
import app.signing.MessageSecurity;
import app.signing.Operation;
import app.log.Logger;
import app.renlefen.dialog.DownloadInProgressDialog;
import app.renlefen.dialog.ErrorDialog;
import mail.account.AccountSettings;

import compose.ComposeSendDelegate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecureEmailComposeSendDelegate extends ComposeSendDelegate
        implements SecureEmailEncodingSpinner.EncodingChangeListener {
    private final AccountSettings settings;
    private final ComposeHandlerThread handlerThread;
    private final ComposeHandler handler;
    private final SecureEmailEncodingSpinner encodingSpinner;
    private final EmailContentObserver contentObserver = new EmailContentObserver();
    private final StorageChangeReceiver storageReceiver = new StorageChangeReceiver();
    /**
     * Cache of recipient certificate state for this account. Both the worker thread (reload,
     * prefetch, evict) and the main thread (reading certificates to build tags) use it.
     */
    private final RecipientCertificateCache secureStore;
    /**
     * The recipient list seen by the last recipientsChanged call. Setting it to null makes the
     * next comparison count as a change, and that comparison then evicts nothing.
     */
    private List<String> previousRecipients;
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * The sender-certificate result of the last validation. ValidateCertificatesTask writes it on
     * its background thread, and sendMessage clears it. onDontAskAgain branches on it, and
     * sendMessage copies its statuses into the outgoing message.
     */
    private SecureMessageResult lastResult;
    /**
     * Starts as UNKNOWN until DownloadAttachmentsTask or setAttachmentStatus sets it. Only
     * DOWNLOADING holds back a send in isReadyToSend.
     */
    private AttachmentStatus attachmentStatus = AttachmentStatus.UNKNOWN;
    /**
     * 0 means no choice has been made, so isReadyToSend runs sender validation. Any non-zero value
     * skips validation. adjustEncodingForSendType rewrites the encoding for 1, 2, 3 and 5; 4 keeps
     * the spinner's encoding.
     */
    private int sendType = 0;

    public SecureEmailComposeSendDelegate(ComposeActivity activity, ComposeScreen screen, long accountId) {
        super(activity, screen);
        settings = MessageCryptoHelper.loadAccount(activity.getApplicationContext(), accountId);
        secureStore = new RecipientCertificateCache(activity.getApplicationContext(), accountId);
        // getContentResolver goes through the activity field, so this call has to come after super
        // has stored the activity.
        contentObserver.registerObserver();
        encodingSpinner = (SecureEmailEncodingSpinner) activity.findViewById(IdsMain.secureEmailEncodingSpinner);
        encodingSpinner.addEncodingListener(this);
        storageReceiver.registerStorageReceiver();
        connectivityReceiver.registerReceiver();
        // HandlerThread.getLooper blocks until the thread has prepared its looper. The worker
        // Handler is built by whichever of getHandler or onLooperPrepared runs first.
        handlerThread = new ComposeHandlerThread();
        handlerThread.start();
        handler = new ComposeHandler(this);
    }

    // Private Methods
    private List<String> getRecipientAddresses() {
        // Returns the current addresses in order. recipientsChanged compares lists with equals, so
        // a reorder alone also counts as a change.
        return screen.getRecipientsFragment().getAllAddresses();
    }

    private String getResourceString(int resId) {
        return activity.getResources().getString(resId);
    }

    private Operation getSelectedEncodingType() {
        final int encodingValue = encodingSpinner.getSelectedEncodingValue();
        // Maps the spinner's numeric code through MessageSecurity to an Operation. The checks and
        // dialogs below switch on that Operation.
        return MessageSecurity.fromCode(encodingValue).getOperation();
    }

    private boolean hasCertificatesNeedingAttention() {
        return secureStore.hasUnresolved(getRecipientAddresses());
    }

    /**
     * Only ENCRYPT and SIGN_ENCRYPT return true. A SIGN-only encoding returns false, so recipient
     * certificate checks, tag refreshes and the send gate in isReadyToSend are all skipped for
     * plain signing.
     */
    private boolean isEncryptionOrSigning() {
        switch (getSelectedEncodingType()) {
            case ENCRYPT:
            case SIGN_ENCRYPT:
                return true;
            default:
                return false;
        }
    }

    private boolean hasEmptyBody() {
        // Reads the account's S/MIME bodyTemplate, not the text being composed. It is true when
        // the template is null or empty.
        return TextUtils.isEmpty(settings.smimeSettings.bodyTemplate);
    }

    private boolean isPlainEncoding() {
        final int encodingValue = encodingSpinner.getSelectedEncodingValue();
        // Compares the raw spinner code with the code of MessageSecurity.none, without going
        // through an Operation.
        return encodingValue == MessageSecurity.none.toCode();
    }

    private boolean hasEmptySubject() {
        return TextUtils.isEmpty(settings.smimeSettings.subjectTemplate);
    }

    /**
     * Called when a new network type appears. It queues a worker reset and then a recipient
     * refresh, each after 500 ms. Because postDelayedMessage drops a post whose what is already
     * pending, a burst of broadcasts collapses into one of each.
     */
    private void scheduleSigningCheck() {
        if (isEncryptionOrSigning()) {
            handlerThread.postResetCertificates(500L);
            handlerThread.postRecipientRefresh(500L);
        }
    }

    private void rescheduleSigningIfNeeded() {
        // recipientsChanged has side effects (it evicts entries and stores the new list). The &&
        // keeps it from running at all unless encryption is selected.
        if (isEncryptionOrSigning() && recipientsChanged()) {
            handlerThread.postRecipientRefresh(100L);
        }
    }

    /**
     * Runs on the worker thread. It prefetches certificates for addresses returned by
     * getUsableEmails, after dropping entries with no '@'. It always posts a main-thread tag
     * refresh, even when nothing was prefetched.
     */
    private void updateRecipientTags() {
        final ArrayList<String> uncertified = getUncertifiedAddresses();
        if (!uncertified.isEmpty()) {
            removeNonEmailAddresses(uncertified);
            secureStore.prefetch(uncertified);
        }
        handler.postTagRefresh();
    }

    /**
     * For example, previous [a, b] and current [a, c] are not equal, so b is evicted,
     * previousRecipients becomes [a, c], and the method returns true. When previous is null, it
     * returns true and evicts nothing.
     */
    private boolean recipientsChanged() {
        final List<String> recipients = getRecipientAddresses();
        if (recipients.equals(previousRecipients)) {
            return false;
        }
        notifyRemovedRecipients(recipients, previousRecipients);
        previousRecipients = recipients;
        return true;
    }

    private void clearAndRefreshState() {
        secureStore.reloadAll();
        handler.postTagRefresh();
    }

    private static void removeNonEmailAddresses(List<String> allAddresses) {
        for (int i = allAddresses.size() - 1; i >= 0; --i) {
            if (!allAddresses.get(i).contains("@")) {
                allAddresses.remove(i);
            }
        }
    }

    /**
     * Evicts the set difference of previous minus current. For example, previous {a, b} and
     * current {a} evict {b}. A null on either side skips eviction entirely.
     */
    private void notifyRemovedRecipients(Collection<String> recipients, Collection<String> prevRecipients) {
        if (recipients == null || prevRecipients == null) {
            return;
        }
        final Set<String> removed = new HashSet<>(prevRecipients);
        removed.removeAll(recipients);
        if (!removed.isEmpty()) {
            secureStore.evict(removed);
        }
    }

    /**
     * The bundle keys match those written by onSaveState. Marking the spinner as restored keeps
     * onEncodingLoaded from overriding the user's choice. A what-2 certificate refresh is then
     * queued immediately, followed by a tag refresh.
     */
    private void restoreState(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey("selectedSecureEmailEncodingValue")) {
            encodingSpinner.selectEncodingValue(bundle.getInt("selectedSecureEmailEncodingValue"));
            encodingSpinner.setInstanceStateRestored(true);
        }
        secureStore.restoreFromBundle(bundle);
        handlerThread.postCertificateRefreshDelayed(0L);
        handler.postTagRefresh();
    }

    private static void showDefaultDialog(ComposeActivity activity) {
        showDialogFragment(activity, DownloadInProgressDialog.newInstance());
    }

    /**
     * Keeps a single dialog under the tag "dialog". Any previous one is removed in the same
     * transaction as the new one is shown, and addToBackStack lets Back pop it.
     */
    private static void showDialogFragment(ComposeActivity activity, DialogFragment dialogFragment) {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            // Purge the previous Dialog first.
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);
        dialogFragment.show(transaction, "dialog");
    }

    /**
     * Shows an ErrorDialog only for SIGN_ENCRYPT, ENCRYPT and SIGN, and returns true. For any
     * other operation it shows nothing and returns false.
     */
    private static boolean showSecurityDialog(ComposeActivity activity, Operation operation, SecureMessageResult result) {
        switch(operation) {
            case SIGN_ENCRYPT:
            case ENCRYPT:
            case SIGN:
                DialogFragment dialogFragment = ErrorDialog.newInstance(result.signStatus,
                        result.encodingStatus, result.encryptStatus, operation.getCode());
                showDialogFragment(activity, dialogFragment);
                return true;
        }
        return false;
    }

    private void showToast(int resId) {
        final Toast toast = Toast.makeText(activity, resId, Toast.LENGTH_LONG);
        // The toast is anchored at the top centre, 200 px down.
        toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 200);
        toast.show();
    }

    // Threading

    private void resetCertificates() {
        secureStore.refreshPending();
    }

    /**
     * Runs on the worker thread. It reloads the cache, then prefetches and posts a tag refresh
     * only when collectUsableEmails returns addresses.
     */
    private void refreshRecipientCertificates() {
        secureStore.reloadAll();
        final List<String> addresses = getAddressesFromStore();
        if (!addresses.isEmpty()) {
            secureStore.prefetch(addresses);
            handler.postTagRefresh();
        }
    }

    private void updateTagsOnMainThread() {
        // updateTags changes RecipientsFragment views, so a call from any other thread throws
        // instead of touching the UI.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("updateTags not called from main thread.");
        }
        final Collection<SecureMessageEmailCertificateValue> certificates = secureStore.getAllCertificates();
        updateTags(certificates);
    }

    /**
     * Sorts certificates into buckets by status. Lists are allocated lazily with capacity equal to
     * the input size, and statuses outside 0–5 are ignored. An empty input returns at once,
     * leaving the existing tags as they are.
     */
    private void updateTags(Collection<SecureMessageEmailCertificateValue> certificates) {
        if (certificates.isEmpty()) {
            return;
        }
        final int size = certificates.size();
        ArrayList<String> valid = null;
        ArrayList<String> untrusted = null;
        ArrayList<String> revoked = null;
        ArrayList<String> invalid = null;
        ArrayList<String> expired = null;
        // Worked example: at now = 100000 ms, timestampMin = 70000. A status-1 entry looked up at
        // 60000 goes to expired; one at 80000, or one with no timestamp, goes to valid.
        final long timestampMin = System.currentTimeMillis() - 30000L;
        for (SecureMessageEmailCertificateValue certificate : certificates) {
            switch(certificate.status) {
                // Usable certificates, unless their lookup is older than 30 seconds
                case 0:
                case 1:
                    final Long timestamp = secureStore.getTimestamp(certificate.email);
                    if (timestamp != null && timestamp < timestampMin) {
                        if (expired == null) {
                            expired = new ArrayList<>(size);
                        }
                        expired.add(certificate.email);
                    } else {
                        if (valid == null) {
                            valid = new ArrayList<>(size);
                        }
                        valid.add(certificate.email);
                        // Each valid entry re-posts a main-thread what-4 refresh 30 s later,
                        // replacing any pending one. The check therefore repeats until no usable
                        // entry is left that is still fresh.
                        handler.postCertificateRefresh(30000L);
                    }
                    break;

                case 4:
                    if (untrusted == null) {
                        untrusted = new ArrayList<>(size);
                    }
                    untrusted.add(certificate.email);
                    break;

                case 2:
                    if (revoked == null) {
                        revoked = new ArrayList<>(size);
                    }
                    revoked.add(certificate.email);
                    break;

                case 3:
                    if (invalid == null) {
                        invalid = new ArrayList<>(size);
                    }
                    invalid.add(certificate.email);
                    break;

                case 5:
                    if (expired == null) {
                        expired = new ArrayList<>(size);
                    }
                    expired.add(certificate.email);
                    break;
            }
        }

        final RecipientsFragment recipientsFragment = screen.getRecipientsFragment();
        if (valid != null) {
            // Valid entries have their tags cleared. The other buckets set flags 1, 2, 3 and 3
            // with their own text, so revoked and expired share flag 3 and differ only in the text
            // shown.
            recipientsFragment.clearAddressesMatching(valid);
        }
        if (untrusted != null) {
            recipientsFragment.setMatchingAddressFlags(untrusted, 1,
                    getResourceString(StringIds.untrustedTagText));
        }
        if (invalid != null) {
            recipientsFragment.setMatchingAddressFlags(invalid, 2,
                    getResourceString(StringIds.invalidTagText));
        }
        if (revoked != null) {
            recipientsFragment.setMatchingAddressFlags(revoked, 3,
                    getResourceString(StringIds.revokedTagText));
        }
        if (expired != null) {
            recipientsFragment.setMatchingAddressFlags(expired, 3,
                    getResourceString(StringIds.expiredTagText));
        }
    }

    /**
     * Runs in ValidateCertificatesTask's background thread. It queries the row for this account
     * and the selected encoding, and reads only the first row. If there is no cursor or no row, it
     * returns FAILED and leaves result untouched.
     */
    private CertificateValidity validateSenderCertificates(SecureMessageResult result) {
        Logger.info("SEComposeSendDelegate", "Validating senders certs");
        CertificateValidity validity = CertificateValidity.FAILED;
        final int encodingValue = encodingSpinner.getSelectedEncodingValue();
        final String accountId = String.valueOf(this.accountId);
        final String encoding = String.valueOf(encodingValue);
        final String[] whereArgs = { accountId, encoding };
        final String where = "account_id=? AND encoding=?";
        try (final Cursor cursor = getContentResolver().query(SenderCertStatusContract.CONTENT_URI,
                SenderCertStatusContract.PROJECTION, where, whereArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Columns map to fields under different names: signing_cert_status goes to
                // encodingStatus, encrypt_cert_status goes to signStatus, and send_options goes to
                // encryptStatus. Later checks and sendMessage read them by these field names.
                result.encodingStatus = cursor.getInt(cursor.getColumnIndex("signing_cert_status"));
                result.signStatus = cursor.getInt(cursor.getColumnIndex("encrypt_cert_status"));
                result.encryptStatus = cursor.getInt(cursor.getColumnIndex("send_options"));
                final boolean valid = cursor.getInt(cursor.getColumnIndex("valid")) != 0;
                validity = valid ? CertificateValidity.VALID : CertificateValidity.INVALID;
            }
        }
        return validity;
    }

    /**
     * Worker-thread reaction to a key storage change. Nulling previousRecipients makes the next
     * recipientsChanged treat the current list as new.
     */
    private void handleCertificateChange() {
        if (secureStore.hasStaleRows()) {
            previousRecipients = null;
            updateRecipientTags();
        }
    }

    /**
     * Flags every address in the cache with flag 1 and no text. This is used when encryption is
     * not selected, and for main-thread what 2.
     */
    private void showMissingCertificates() {
        final List<String> emails = secureStore.getAllEmails();
        if (!emails.isEmpty()) {
            final RecipientsFragment recipientsFragment = screen.getRecipientsFragment();
            recipientsFragment.setMatchingAddressFlags(emails, 1, null);
        }
    }

    /**
     * Runs in DownloadAttachmentsTask's background thread and returns ERROR when no row matches
     * the reference message.
     */
    private AttachmentStatus downloadMissingAttachments(MessageValue message) {
        Logger.info("SEComposeSendDelegate", "Download missing S/MIME attachments");
        AttachmentStatus status = AttachmentStatus.ERROR;
        final String[] whereArgs = { String.valueOf(message.accountId), String.valueOf(message.id) };
        try (final Cursor cursor = getContentResolver().query(DownloadStatusContract.CONTENT_URI,
                DownloadStatusContract.PROJECTION, "account_id=? AND message_id=?", whereArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The status column is used as an ordinal of AttachmentStatus: 0 COMPLETE, 1
                // DOWNLOADING, 2 ERROR, 3 UNKNOWN. A value outside 0–3 throws
                // ArrayIndexOutOfBoundsException.
                status = AttachmentStatus.values()[cursor.getInt(cursor.getColumnIndex("status"))];
            }
        }
        return status;
    }

    /**
     * Runs on the main thread for what 4. It selects status-0 and status-1 certificates whose
     * lookup is older than 30 s. Passed to updateTags, they all fall into expired and post no
     * further refresh, so this 30 s cycle stops once every usable entry is stale.
     */
    private void refreshExpiredCertificates() {
        ArrayList<SecureMessageEmailCertificateValue> matching = null;
        final long timestampMin = System.currentTimeMillis() - 30000L;
        for (SecureMessageEmailCertificateValue certificate : secureStore.getAllCertificates()) {
            switch (certificate.status) {
                case 0:
                case 1:
                    final Long timestamp = secureStore.getTimestamp(certificate.email);
                    if (timestamp != null && timestamp < timestampMin) {
                        if (matching == null) {
                            matching = new ArrayList<>();
                        }
                        matching.add(certificate);
                    }
                    break;
            }
        }
        if (matching != null) {
            updateTags(matching);
        }
    }

    private ArrayList<SecureMessageEmailCertificateValue> getCertificates() {
        // These are the certificates for the current recipients; sendMessage attaches them to the
        // outgoing message.
        return secureStore.getCertificates(getRecipientAddresses());
    }

    private ContentResolver getContentResolver() {
        return activity.getContentResolver();
    }

    private ArrayList<String> getUncertifiedAddresses() {
        return secureStore.getUsableEmails(getRecipientAddresses());
    }

    private ArrayList<String> getAddressesFromStore() {
        return secureStore.collectUsableEmails();
    }

    /**
     * Example: with a spinner code for SIGN_ENCRYPT under protocol P and sendType 2, the result is
     * the code of (P, ENCRYPT). sendType 1 always yields none. sendType 4, and any other value,
     * return the input unchanged.
     */
    private int adjustEncodingForSendType(int encodingValue) {
        final MessageSecurity encoding = MessageSecurity.fromCode(encodingValue);
        final MessageSecurity newEncoding;
        switch (sendType) {
            case 1:
                newEncoding = MessageSecurity.none;
                break;
            case 2:
                newEncoding = new MessageSecurity(encoding.getProtocol(), Operation.ENCRYPT);
                break;
            case 3:
                newEncoding = new MessageSecurity(encoding.getProtocol(), Operation.SIGN);
                break;
            case 5:
                newEncoding = new MessageSecurity(encoding.getProtocol(), Operation.SIGN_ENCRYPT);
                break;
            default:
                newEncoding = encoding;
        }
        return newEncoding.toCode();
    }

    /**
     * Worker thread. Message codes are 1 updateRecipientTags, 2 refreshRecipientCertificates, 3
     * handleCertificateChange, 4 resetCertificates and 5 clearAndRefreshState. These numbers are
     * separate from the main handler's codes.
     */
    private final class ComposeHandlerThread extends HandlerThread {
        private Handler handler;

        private ComposeHandlerThread() {
            super("SecureEmailComposeHandlerThread");
        }

        private void postCertificateChangeCheck(long delay) {
            postDelayedMessage(3, delay);
        }

        /**
         * Coalesces posts: while a message with the same what is pending, new posts are dropped,
         * so the earliest scheduled time wins. A 0 ms post arriving while a 1000 ms one is queued
         * is ignored.
         */
        private void postDelayedMessage(int what, long delay) {
            final Handler threadHandler = getHandler();
            if (!threadHandler.hasMessages(what)) {
                threadHandler.sendEmptyMessageDelayed(what, delay);
            }
        }

        /**
         * Synchronized together with onLooperPrepared so that only one ThreadHandler is ever
         * created, whichever path runs first.
         */
        private synchronized Handler getHandler() {
            if (handler == null) {
                handler = new ThreadHandler(getLooper());
            }
            return handler;
        }

        private void postRecipientRefresh(long delay) {
            postDelayedMessage(1, delay);
        }

        private void postClearAndRefresh(long delay) {
            postDelayedMessage(5, delay);
        }

        private void postResetCertificates(long delay) {
            postDelayedMessage(4, delay);
        }

        private void postCertificateRefreshDelayed(long delay) {
            postDelayedMessage(2, delay);
        }

        // HandlerThread

        @Override
        protected synchronized void onLooperPrepared() {
            if (handler == null) {
                handler = new ThreadHandler(getLooper());
            }
        }

        private final class ThreadHandler extends Handler {

            private ThreadHandler(Looper looper) {
                super(looper);
            }

            // Handler

            @Override
            public void handleMessage(Message message) {
                // Pending work is dropped once the activity is destroyed, so none of the cache or
                // recipient reads run after that.
                if (activity.isDestroyed()) {
                    return;
                }
                switch (message.what) {
                    case 1:
                        updateRecipientTags();
                        break;

                    case 5:
                        clearAndRefreshState();
                        break;

                    case 4:
                        resetCertificates();
                        break;

                    case 2:
                        refreshRecipientCertificates();
                        break;

                    case 3:
                        handleCertificateChange();
                        break;
                }
            }
        }
    }

    /**
     * Runs on the main looper and holds the delegate weakly, so queued messages do not keep it
     * alive. Codes are 1 tag refresh, 2 missing-certificate flags, 3 signing recheck and 4 expired
     * refresh.
     */
    private static final class ComposeHandler extends Handler {
        private final WeakReference<SecureEmailComposeSendDelegate> activityRef;

        private ComposeHandler(SecureEmailComposeSendDelegate activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Remove-then-send, so the latest request's delay wins. This is the opposite of the worker
         * thread's keep-first coalescing. postMissingCertificatesCheck and postTagRefresh follow
         * the same pattern; postSigningRecheck keeps any pending message instead.
         */
        private void postCertificateRefresh(long delay) {
            if (hasMessages(4)) {
                removeMessages(4);
            }
            sendEmptyMessageDelayed(4, delay);
        }

        private void postMissingCertificatesCheck() {
            if (hasMessages(2)) {
                removeMessages(2);
            }
            sendEmptyMessage(2);
        }

        private void postSigningRecheck() {
            if (!hasMessages(3)) {
                sendEmptyMessage(3);
            }
        }

        private void postTagRefresh() {
            if (hasMessages(1)) {
                removeMessages(1);
            }
            sendEmptyMessage(1);
        }

        @Override
        public void handleMessage(Message message) {
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (message.what) {
                case 1:
                    // When encryption is not selected, a tag refresh flags cached addresses
                    // instead of computing certificate buckets.
                    if (activity.isEncryptionOrSigning()) {
                        activity.updateTagsOnMainThread();
                    } else {
                        activity.showMissingCertificates();
                    }
                    break;

                case 2:
                    activity.showMissingCertificates();
                    break;

                case 3:
                    activity.rescheduleSigningIfNeeded();
                    break;

                case 4:
                    if (activity.isEncryptionOrSigning()) {
                        activity.refreshExpiredCertificates();
                    }
                    break;
            }
        }
    }

    /**
     * FAILED covers both a missing status row and a delegate that has been collected before
     * doInBackground runs.
     */
    private enum CertificateValidity {
        VALID,
        INVALID,
        FAILED
    }

    /**
     * Each task owns a fresh SecureMessageResult. doInBackground fills it and publishes it to
     * lastResult, so onDontAskAgain can use it even when no later branch stores it.
     */
    private static final class ValidateCertificatesTask extends AsyncTask<Void, Void, CertificateValidity> {
        private final WeakReference<SecureEmailComposeSendDelegate> activityRef;
        private final SecureMessageResult result;

        private ValidateCertificatesTask(SecureEmailComposeSendDelegate activity) {
            activityRef = new WeakReference<>(activity);
            result = new SecureMessageResult();
        }

        /**
         * Tests flag 4 via SecureMessageResult.hasFlag. For ENCRYPT it checks signStatus (filled
         * from encrypt_cert_status), for SIGN it checks encodingStatus, and for SIGN_ENCRYPT it
         * passes if either has the flag.
         */
        private boolean hasValidCertificate(Operation operation) {
            switch (operation) {
                case ENCRYPT:
                    return SecureMessageResult.hasFlag(result.signStatus, 4);
                case SIGN:
                    return SecureMessageResult.hasFlag(result.encodingStatus, 4);
                case SIGN_ENCRYPT:
                    return SecureMessageResult.hasFlag(result.encodingStatus, 4) ||
                            SecureMessageResult.hasFlag(result.signStatus, 4);
                default:
                    return false;
            }
        }

        /**
         * Returns false when the delegate is gone or destroyed, and for any operation other than
         * the three listed. The checks combine status helpers with the account's template
         * emptiness tests.
         */
        private boolean needsErrorDialog(Operation operation) {
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity == null || activity.activity.isDestroyed()) {
                return false;
            }
            switch (operation) {
                case ENCRYPT:
                    return SecureMessageResult.isSuccessful(result.signStatus) || activity.hasEmptyBody();
                case SIGN:
                    return SecureMessageResult.isOkFlag(result.encodingStatus) || activity.hasEmptySubject();
                case SIGN_ENCRYPT:
                    return SecureMessageResult.isOkFlag(result.encodingStatus) || activity.hasEmptySubject()
                            || SecureMessageResult.isSuccessful(result.signStatus) || activity.hasEmptyBody();
            }
            return false;
        }

        /**
         * Checks encryptStatus flags in a fixed order and acts on the first match. For example,
         * when both 2048 and 4 are set, the SIGN_ENCRYPT dialog is shown. With none set, it calls
         * onSendAnyway; with a null lastResult, it does nothing.
         */
        private void applyAutoEncoding(SecureEmailComposeSendDelegate activity) {
            if (activity.lastResult != null) {
                if (SecureMessageResult.hasFlag(activity.lastResult.encryptStatus, 2048)) {
                    showSecurityDialog(activity.activity, Operation.SIGN_ENCRYPT, activity.lastResult);
                } else if (SecureMessageResult.hasFlag(activity.lastResult.encryptStatus, 4)) {
                    showSecurityDialog(activity.activity, Operation.SIGN, activity.lastResult);
                } else if (SecureMessageResult.hasFlag(activity.lastResult.encryptStatus, 32)) {
                    showSecurityDialog(activity.activity, Operation.ENCRYPT, activity.lastResult);
                } else if (SecureMessageResult.hasFlag(activity.lastResult.encryptStatus, 16)) {
                    showSecurityDialog(activity.activity, Operation.ENCRYPT, activity.lastResult);
                } else {
                    activity.activity.onSendAnyway();
                }
            }
        }

        // AsyncTask

        @Override
        protected CertificateValidity doInBackground(Void... params) {
            CertificateValidity validity = CertificateValidity.FAILED;
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity != null) {
                validity = activity.validateSenderCertificates(result);
                activity.lastResult = result;
            }
            return validity;
        }

        @Override
        protected void onPostExecute(CertificateValidity validity) {
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity == null || activity.activity.isDestroyed()) {
                return;
            }
            final Operation operation = activity.getSelectedEncodingType();
            final boolean showDialog = needsErrorDialog(operation);
            activity.screen.setSendEnabled(true);
            if (validity == CertificateValidity.VALID && !showDialog) {
                activity.lastResult = result;
                // Setting sendType to 4 makes the next isReadyToSend skip validation while keeping
                // the spinner's encoding.
                activity.sendType = 4;
                activity.activity.onTrackingRequested();
            } else if (validity != CertificateValidity.INVALID && !showDialog) {
                Logger.info("SEComposeSendDelegate", "Failed to validate sender cert");
                activity.showToast(StringIds.senderCertValidationFailed);
            } else if (!activity.settings.getSmimeSettings().smimeForced && !showDialog
                    && !hasValidCertificate(operation)) {
                Logger.info("SEComposeSendDelegate", "Not showing SMIME error dialog. Automatically determining encoding.");
                activity.lastResult = result;
                applyAutoEncoding(activity);
            } else if (activity.activity.getPaused()) {
                Logger.warn("SEComposeSendDelegate", "In paused state - Not showing SMIME error Dialog");
            } else {
                Logger.info("SEComposeSendDelegate", "Showing SMIME error Dialog");
                showSecurityDialog(activity.activity, operation, result);
            }
        }
    }

    /**
     * showDialog is true when the task is started from isReadyToSend and false from
     * onEncodingLoaded. In the false case, the task only records the status.
     */
    private static final class DownloadAttachmentsTask extends AsyncTask<Void, Void, AttachmentStatus> {
        private final WeakReference<SecureEmailComposeSendDelegate> activityRef;
        private final boolean showDialog;

        private DownloadAttachmentsTask(SecureEmailComposeSendDelegate activity, boolean showDialog) {
            activityRef = new WeakReference<>(activity);
            this.showDialog = showDialog;
        }

        // AsyncTask

        @Override
        protected AttachmentStatus doInBackground(Void... params) {
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity == null) {
                return AttachmentStatus.ERROR;
            }
            return activity.downloadMissingAttachments(activity.screen.getReferenceMessage());
        }

        @Override
        protected void onPostExecute(AttachmentStatus status) {
            final SecureEmailComposeSendDelegate activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.attachmentStatus = status;
            activity.screen.setSendEnabled(true);
            // When the download is still running, the task shows the progress dialog only if the
            // user started the send. COMPLETE, ERROR and UNKNOWN all continue through
            // onTrackingRequested in that case; ERROR is only logged.
            if (status == AttachmentStatus.DOWNLOADING) {
                if (showDialog) {
                    showDefaultDialog(activity.activity);
                }
            } else {
                if (status == AttachmentStatus.ERROR) {
                    Logger.error("SEComposeSendDelegate", "downloadMissingAttachments() failed");
                }
                if (showDialog) {
                    activity.activity.onTrackingRequested();
                }
            }
        }
    }

    /**
     * With a null Handler, onChange runs on whichever thread delivers the notification. It only
     * posts to the worker thread. Notifications for descendant URIs of the notifier URI are
     * included.
     */
    private final class EmailContentObserver extends ContentObserver {

        EmailContentObserver() {
            super(null);
        }

        void registerObserver() {
            final ContentResolver contentResolver = getContentResolver();
            contentResolver.registerContentObserver(CertificatesContract.NOTIFIER_URI, true, this);
        }

        void unregisterObserver() {
            final ContentResolver contentResolver = getContentResolver();
            contentResolver.unregisterContentObserver(this);
        }

        // ContentObserver

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (isEncryptionOrSigning()) {
                // The 1 s delay, combined with the worker's coalescing, folds a burst of provider
                // changes into one clearAndRefreshState.
                handlerThread.postClearAndRefresh(1000L);
            }
        }
    }

    /**
     * Registered once, in the constructor, and unregistered only in onDestroy, unlike the observer
     * and the connectivity receiver.
     */
    private final class StorageChangeReceiver extends BroadcastReceiver {

        StorageChangeReceiver() {
        }

        void registerStorageReceiver() {
            final IntentFilter filter = new IntentFilter(KeyChain.ACTION_STORAGE_CHANGED);
            activity.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        void unregisterStorageReceiver() {
            activity.unregisterReceiver(this);
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            if (KeyChain.ACTION_STORAGE_CHANGED.equals(intent.getAction())
                    && !activity.isDestroyed()) {
                handlerThread.postCertificateChangeCheck(1000L);
            }
        }
    }

    /**
     * The two BitSets are swapped on each refresh instead of being reallocated. Bit indexes are
     * NetworkInfo types.
     */
    private final class ConnectivityReceiver extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;
        private BitSet currentTypes = new BitSet();
        private BitSet previousTypes = new BitSet();

        ConnectivityReceiver() {
            connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Seeds the baseline, so the first broadcast reports only types that connected after
            // this point.
            refreshNetworkTypes();
        }

        boolean isNetworkConnected() {
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        void registerReceiver() {
            final IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            activity.registerReceiver(this, connectivityFilter, Context.RECEIVER_EXPORTED);
        }

        void unregisterReceiver() {
            activity.unregisterReceiver(this);
        }

        /**
         * Example: previous {WIFI} and now WIFI plus MOBILE both connected sets the MOBILE bit,
         * which was not in previous, so it returns true. A network dropping, or an unchanged set,
         * returns false.
         */
        boolean refreshNetworkTypes() {
            final BitSet tmp = currentTypes;
            currentTypes = previousTypes;
            previousTypes = tmp;
            currentTypes.clear();
            boolean isNewTypeFound = false;
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    final int type = networkInfo.getType();
                    // Negative types are never recorded, so they can never count as new.
                    if (type >= 0) {
                        if (networkInfo.isConnected()) {
                            currentTypes.set(type);
                            if (!previousTypes.get(type)) {
                                isNewTypeFound = true;
                            }
                        }
                    }
                }
            }
            return isNewTypeFound;
        }

        // BroadcastReceiver

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!activity.isDestroyed()) {
                isNetworkConnected();
                final boolean updated = refreshNetworkTypes();
                if (updated) {
                    scheduleSigningCheck();
                }
            }
        }
    }

    /**
     * The declaration order matters because downloadMissingAttachments indexes values() with a
     * stored integer.
     */
    public enum AttachmentStatus {
        COMPLETE,
        DOWNLOADING,
        ERROR,
        UNKNOWN
    }

    // Public Methods

    public void setAttachmentStatus(AttachmentStatus status) {
        attachmentStatus = status;
    }

    /**
     * The useSendType* and cancelSendType setters keep their value until sendMessage resets it to
     * 0 or cancelSendType is called.
     */
    public void useSendTypeFour() {
        sendType = 4;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    // Activity Requests

    public void onDontAskAgain() {
        Logger.info("SEComposeSendDelegate", "\"Don't Ask Again\" chosen.");

        ContentValues cv = new ContentValues();
        cv.put("smime_warn_key_problems", Boolean.valueOf(false));
        // A null selection updates the setting in every row the provider matches.
        getContentResolver().update(SettingsContract.CONTENT_URI, cv, null, null);

        Logger.info("SEComposeSendDelegate", "disable smime warning");

        // Uses the same flag order as applyAutoEncoding, except that flag 2048 leads to
        // onSaveRequested instead of a SIGN_ENCRYPT dialog.
        if (lastResult != null) {
            if (SecureMessageResult.hasFlag(lastResult.encryptStatus, 2048)) {
                activity.onSaveRequested();
            } else if (SecureMessageResult.hasFlag(lastResult.encryptStatus, 4)) {
                showSecurityDialog(activity, Operation.SIGN, lastResult);
            } else if (SecureMessageResult.hasFlag(lastResult.encryptStatus, 32)) {
                showSecurityDialog(activity, Operation.ENCRYPT, lastResult);
            } else if (SecureMessageResult.hasFlag(lastResult.encryptStatus, 16)) {
                showSecurityDialog(activity, Operation.ENCRYPT, lastResult);
            } else {
                activity.onSendAnyway();
            }
        }
    }

    public void useSendTypeTwo() {
        sendType = 2;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    public void useSendTypeOne() {
        sendType = 1;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    public void useSendTypeFive() {
        sendType = 5;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    public void useSendTypeThree() {
        sendType = 3;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    /**
     * Drops a chosen send type, so the next send is validated again.
     */
    public void cancelSendType() {
        sendType = 0;
        Logger.info("SEComposeSendDelegate", "nextSendType %d", Integer.valueOf(sendType));
    }

    // ComposeSendDelegate Methods

    @Override
    public MessageValue createMessage() {
        // The encoding is captured at creation time; saveDraft and sendMessage read the spinner
        // again before use.
        final int encodingValue = encodingSpinner.getSelectedEncodingValue();
        return new SecureMessageValue(encodingValue);
    }

    @Override
    public void onInitialize() {
        // Encoding settings go in before restoreState, so a restored selection is applied to an
        // initialised spinner.
        encodingSpinner.setEncodingSettings(settings);
        restoreState(screen.getSavedState());
        activity.findViewById(IdsMain.secureEmailEncodingContainer).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isReadyToSend() {
        // Gate 1: with encryption selected and unresolved recipient certificates, send is refused
        // and the toast reflects whether a network is connected.
        if (isEncryptionOrSigning() && hasCertificatesNeedingAttention()) {
            if (connectivityReceiver.isNetworkConnected()) {
                showToast(StringIds.fetchingCertificatesMessage);
            } else {
                showToast(StringIds.noNetworkMessage);
            }
            return false;
        }
        // Gate 2: a chosen sendType or plain encoding skips validation. It is still held back when
        // a reference message exists and its attachments are DOWNLOADING. Otherwise validation
        // runs asynchronously and this call returns false.
        if ((sendType != 0) || isPlainEncoding()) {
            if (screen.getReferenceMessage() != null && attachmentStatus == AttachmentStatus.DOWNLOADING) {
                new DownloadAttachmentsTask(this, true).execute();
                return false;
            }
            return true;
        }
        new ValidateCertificatesTask(this).execute();
        return false;
    }

    @Override
    public void onDestroy() {
        // Clears only the main handler's queue. Quitting the HandlerThread discards its pending
        // messages without running them.
        handler.removeCallbacksAndMessages(null);
        storageReceiver.unregisterStorageReceiver();
        handlerThread.quit();
    }

    @Override
    public void onEncodingChanged(int encodingValue) {
        // Encryption starts a worker tag update at once. Any other choice flags cached addresses
        // and nulls previousRecipients, so switching back treats the recipients as changed.
        if (isEncryptionOrSigning()) {
            handlerThread.postRecipientRefresh(0L);
        } else {
            handler.postMissingCertificatesCheck();
            previousRecipients = null;
        }
    }

    @Override
    public void onEncodingLoaded(int encodingValue) {
        final MessageValue referenceMessage = screen.getReferenceMessage();
        // A restored instance state keeps the user's selection. Otherwise, a reference message
        // with isStateBit0 set uses the loaded value through the drafts setter;
        // suggestDefaultEncoding uses it through setSecureEmailEncodingSpinner; and any other case
        // applies the account default.
        if (!encodingSpinner.getInstanceStateRestored()) {
            if (referenceMessage != null && referenceMessage.isStateBit0()) {
                encodingSpinner.setSecureEmailEncodingSpinnerForDrafts(encodingValue);
            } else if (settings.suggestDefaultEncoding) {
                final MessageSecurity encoding = MessageSecurity.fromCode(encodingValue);
                encodingSpinner.setSecureEmailEncodingSpinner(encoding);
            } else {
                encodingSpinner.setSecureEmailEncodingSpinnerForDrafts(settings.defaultEncoding.toCode());
            }
        }
        if (referenceMessage != null) {
            // Records attachment status without a dialog, so a later isReadyToSend can see whether
            // the download is still running.
            new DownloadAttachmentsTask(this, false).execute();
        }
    }

    @Override
    public void onPause() {
        if (isEncryptionOrSigning()) {
            // Uses the keep-existing post, so repeated pauses or recipient changes queue at most
            // one recheck.
            handler.postSigningRecheck();
        }
    }

    /** The controller's call when the recipients change: the recheck that onPause posts. */
    @Override
    public void onRecipientsChanged() {
        onPause();
    }

    @Override
    public void onSaveState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same key and cache format that restoreState reads back.
            bundle.putInt("selectedSecureEmailEncodingValue", encodingSpinner.getSelectedEncodingValue());
            secureStore.saveToBundle(bundle);
        }
    }

    @Override
    public void onStart() {
        encodingSpinner.addEncodingListener(this);
        contentObserver.registerObserver();
        // Queues an immediate worker certificate refresh (what 2) each time the screen starts.
        handlerThread.postCertificateRefreshDelayed(0L);
        connectivityReceiver.registerReceiver();
    }

    @Override
    public void onStop() {
        contentObserver.unregisterObserver();
        encodingSpinner.removeEncodingListener(this);
        connectivityReceiver.unregisterReceiver();
    }

    @Override
    public String saveDraft(MessageValue message) {
        // Rejects any other MessageValue type, because the encoding can only be stored on
        // SecureMessageValue.
        if (!(message instanceof SecureMessageValue)) {
            throw new IllegalArgumentException("message is not instance of SecureMessageValue");
        }
        final SecureMessageValue secureMessage = (SecureMessageValue) message;
        secureMessage.encoding = encodingSpinner.getSelectedEncodingValue();
        Logger.info("SEComposeSendDelegate", "Saving Message");
        return super.saveDraft(message);
    }

    @Override
    public String sendMessage(MessageValue message, Uri attachTo) {
        // prepareSend runs before the type check.
        prepareSend();
        if (!(message instanceof SecureMessageValue)) {
            throw new IllegalArgumentException("message is not instance of SecureMessageValue");
        }
        final SecureMessageValue secureMessage = (SecureMessageValue) message;
        secureMessage.encoding = encodingSpinner.getSelectedEncodingValue();
        if (lastResult != null) {
            // Copies the sender statuses only when a validation result exists. The sign status
            // comes from encodingStatus and the encrypt status from signStatus, following the
            // column mapping in validateSenderCertificates.
            secureMessage.setSenderSignCertStatus(lastResult.encodingStatus);
            secureMessage.setSenderEncryptCertStatus(lastResult.signStatus);
        }
        if (sendType != 0) {
            secureMessage.encoding = adjustEncodingForSendType(secureMessage.encoding);
        }
        // Resetting both fields here makes the next send go through validation again.
        sendType = 0;
        lastResult = null;
        secureMessage.emailCertificates = getCertificates();
        Logger.info("SEComposeSendDelegate", "Send message. Encoding %d", secureMessage.encoding);
        return super.sendMessage(message, attachTo);
    }

    @Override
    protected SecureMessageService createMessageService(long accountId, ComposeActivity activity) {
        return new SecureMessageService(accountId, activity);
    }
}
