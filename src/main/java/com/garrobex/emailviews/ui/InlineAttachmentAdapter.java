/*
 * Tracks the attachments a message body shows inline through cid: image links, downloads them when
 * the body asks for their data, and reports progress to a listener. scanCids clears all state and
 * records every cid in the HTML with no attachment yet; addInlineAttachment or
 * filterInlineAttachmentsBy then fill those keys, and openInlineStream looks them up and starts a
 * download for any entry without a local uri. Each download gets one observer, keyed by attachment
 * row id. Status changes drive three delayed runnables on one main-thread handler: a stop after 30
 * seconds, a ready signal after 10 seconds, and an idle check one second after each observer ends.
 */
package com.garrobex.emailviews.ui;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;

import app.attachment.AttachmentService;
import app.attachment.AttachmentValue;
import app.data.AttachmentObserver;
import app.log.Logger;
import provider.AttachmentContract;
import app.resources.StatusIcons;
import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.profile.ProfileManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This adapter works as a bridge of attachment view and user interaction.
 * It downloads inline email attachments, monitors their download status and
 * notifies the listener when they change.
 * This class depends on com.garrobex.attachmentviews, com.garrobex.message and com.garrobex.profile.
 *
 * This class provides
 *   1. Attachment Downloading
 *   2. Opening Inline Attachment
 */
public class InlineAttachmentAdapter  {

//    Matches <img src="cid:NO" and stores the attachment NO.
    private static final Pattern CID_PATTERN = Pattern.compile(
            "<img\\s+[^>]*src=\"cid:([^>\"]*)\"[\\s>]",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Set through setContextAndService; downloads and stream reads both need it.
     */
    private Context context;
    private AttachmentService attachmentService;
    /**
     * Created on the main looper by the first startObserving; until then no timers can be posted.
     */
    private Handler handler;

    private InlineAttachmentListener listener;
    // cid -> attachment, null until an attachment with that cid is added
    private final HashMap<String, MessageAttachmentValue> inlineAttachments = new HashMap<>();
    /**
     * Keyed by attachment row id, holding at most one observer per attachment.
     */
    private final HashMap<Long, InlineAttachmentObserver> observers = new HashMap<>();
    /**
     * Once true, addInlineAttachment accepts only cids that scanCids found in the body.
     */
    private boolean scanned = false;
    /**
     * Set by the first status update with state 2. clearAll does not reset it, so the 30 and 10
     * second timers are posted at most once per adapter.
     */
    private boolean timeoutScheduled = false;
    /**
     * After the ready timeout, each later state-2 update repeats onInlineReady.
     */
    private boolean readyTimeoutPassed = false;

    /**
     * Also cancels any pending idle check, stops every observer and reports onIdle(false), so no
     * observer outlives the 30 second limit.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                handler.removeCallbacks(stopRunnable);
                handler.removeCallbacks(idleRunnable);
            }
            stopAllObservers();
            if (listener != null) {
                listener.onIdle(false);
            }
        }
    };

    // Notifies the listener once no attachment is observed anymore.
    private final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs one second after an observer stops, and reports only if no other attachment
            // started being observed in the meantime.
            if (listener != null && observers.size() == 0) {
                listener.onIdle(true);
            }
        }
    };

    // Timeout for ready state
    private final Runnable readyRunnable = new Runnable() {
        @Override
        public void run() {
            readyTimeoutPassed = true;
            // Gives no signal when every download has already finished; the idle check covers that
            // case.
            if (listener != null && observers.size() != 0) {
                listener.onInlineReady();
            }
        }
    };


    private class InlineAttachmentObserver extends AttachmentObserver {

        public InlineAttachmentObserver(Context context, MessageAttachmentValue attachment, Handler handler) {
            super(context, attachment, handler, ProfileManager.getCurrentProfile(context));
        }

        @Override
        public void onStateChanged(int cachedState, int newState) {}

        @Override
        public void onUriChanged(String cachedUri, String newUri) {}

        @Override
        public void onStatusChanged(int cachedState, int newState) {
            Logger.debug("InlineAttachmentAdapter", "onStateChange  attId: " + attachment.rowId + " newState: " + newState);

            // Replaces the entry under whichever key form is present, plain cid or cid followed by
            // message id, with the updated attachment; it never adds a new key.
            if (inlineAttachments.containsKey(attachment.syncData2)) {
                inlineAttachments.put(attachment.syncData2, attachment);
            }
            if (inlineAttachments.containsKey(attachment.syncData2 + attachment.messageId)) {
                inlineAttachments.put(attachment.syncData2 + attachment.messageId, attachment);
            }

            // State 3 calls onAttachmentDownloaded and falls through to state 1, so both end
            // observation. State 2 keeps observing and may start the timers. Other states change
            // nothing beyond the map update.
            switch (newState) {
                case 3:
                    Logger.debug("InlineAttachmentAdapter", "attachment (Id: " + attachment.rowId + ") is downloaded successfully.");

                    if (listener != null) {
                        listener.onAttachmentDownloaded(attachment);
                    }
                    // no break
                case 1:
                    InlineAttachmentAdapter.this.stopObserving(attachment);
                    break;
                case 2:
                    if (readyTimeoutPassed && listener != null) {
                        listener.onInlineReady();
                    }
                    if (!timeoutScheduled) {
                        timeoutScheduled = true;
                        if (handler != null) {
                            // Ensure observers are never leaked should something go wrong.
                            handler.postDelayed(stopRunnable, 30_000);
                            // Schedule host to proceed with page loading.
                            handler.postDelayed(readyRunnable, 10_000);
                        }
                    }
                    break;

            }
        }

        @Override
        public void onProgressChanged(long downloaded, long totalSize, long expirationTime) {}
    }

    /**
     * Posts the idle check even when the attachment had no observer.
     */
    private synchronized void stopObserving(MessageAttachmentValue attachment) {
        InlineAttachmentObserver observer = observers.get(attachment.rowId);
        if (observer != null) {
            observer.stopObserving();
            observers.remove(attachment.rowId);
            Logger.debug("InlineAttachmentAdapter", "%s %d %s %d", "Stop observing changes on MessageId: ", attachment.messageId, " AttId: ", attachment.rowId);
        }
        if (handler != null) {
            handler.postDelayed(idleRunnable, 1_000);
        }
    }

    private synchronized void startObserving(MessageAttachmentValue attachment) {
        // A second call for the same row id does nothing, so one attachment never gets two
        // observers.
        if (!observers.containsKey(attachment.rowId)) {
            if (handler == null) {
                // Notifications should run on the main thread.
                handler=new Handler(context.getMainLooper());
            }

            InlineAttachmentObserver observer = new InlineAttachmentObserver(context, attachment, handler);
            observer.startObserving();
            observers.put(attachment.rowId, observer);
            Logger.debug("InlineAttachmentAdapter", "Observing changes on MessageId: %d AttId: %d",
                    attachment.messageId,
                    attachment.rowId);
        }
    }

    /**
     * A null argument keeps the previous value, so either can be supplied alone.
     */
    public void setContextAndService(Context context, AttachmentService attachmentService) {
        if (context != null) {
            this.context = context;
        }
        if (attachmentService != null) {
            this.attachmentService = attachmentService;
        }
    }

    public synchronized void stopAllObservers() {
        for (InlineAttachmentObserver observer: observers.values()) {
            AttachmentValue attachment = observer.attachment;
            observer.stopObserving();
            Logger.debug("InlineAttachmentAdapter", "Stopping observer on %s", attachment.rowId);
        }
        // Cleared after the loop so the map is not changed while its values are iterated.
        observers.clear();
    }

    /**
     * Return true if the attachment is an inline attachment and has been added.
     * @param attachment MessageAttachmentValue for attachment.
     *
     */
    public boolean addInlineAttachment(MessageAttachmentValue attachment, boolean attachmentHasDuplicateCid) {
        // With duplicates, the key is the cid followed by the message id, so cid "logo" on message
        // 12 gives "logo12". Before a scan, any attachment with a cid is accepted; after a scan,
        // only keys the body referenced are accepted.
        String attachmentCid = attachmentHasDuplicateCid ? attachment.syncData2 + attachment.messageId : attachment.syncData2;
        if ((scanned && inlineAttachments.containsKey(attachmentCid)) || (!scanned && attachment.syncData2 != null)) {
            inlineAttachments.put(attachmentCid, attachment);
            return true;
        } else {
            Logger.info("InlineAttachmentAdapter", attachment.rowId + " is not an inline attachment, rejected to adding");
            return false;
        }
    }
    /**
     * This function should be called BEFORE UI components start displaying the attachments, and then return the attachments except inline attachments.
     * @param attachments, original full attachments.
     * @return displayAttachments, which is filtered by inline attachments
     */
    public List<MessageAttachmentValue> filterInlineAttachments(List<MessageAttachmentValue> attachments) {
        return filterInlineAttachmentsBy(attachments, false);
    }

    public List<MessageAttachmentValue> filterInlineAttachmentsBy(
            List<MessageAttachmentValue> attachments,
            boolean attachmentHasDuplicateCid) {
        List<MessageAttachmentValue> displayAttachments = new ArrayList<>();
        for (MessageAttachmentValue attachment : attachments) {
            // Skip the attachment if it is an inline attachment
            if (!addInlineAttachment(attachment, attachmentHasDuplicateCid)) {
                displayAttachments.add(attachment);
            } else if(attachment.syncData2 != null && !AttachmentUtils.isImage(attachment.mimeType, true)) {
                displayAttachments.add(attachment);
            }
        }
        // The logged count is how many were left out of the display list, which means the inline
        // images.
        Logger.debug("InlineAttachmentAdapter", (attachments.size() - displayAttachments.size()) + " inline attachments are added");
        return displayAttachments;
    }

    public void clearAll() {
        Logger.debug("InlineAttachmentAdapter", "clear all attachments and observers.");
        inlineAttachments.clear();
        stopAllObservers();

        scanned = false;
    }
    @SuppressLint("StaticFieldLeak")
    public void downloadAttachment(final MessageAttachmentValue attachment) {
        if (context == null || attachmentService == null) {
            Logger.info("InlineAttachmentAdapter","context or/and service are missing, they are necessary in download attachment");
            return;
        }

        // States 0 and 1 start observing and then request a download. State 2 only observes. All
        // other states are logged and ignored.
        switch (attachment.state) {
            case 0:
            case 1:
                // Start observing attachment changes on the attachment (listen to download status changes)
                // Stop observation on download completion or unavailability
                startObserving(attachment);

                final Uri contentUri = ContentUris.withAppendedId(AttachmentContract.AttachmentColumns.CONTENT_URI, attachment.rowId);
                    new AsyncTask<Void, Void, Void> () {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            // Runs off the main thread because it waits up to 5 seconds for the
                            // service connection. If the service is still disconnected, the
                            // request is dropped with a log entry while the observer stays
                            // registered.
                            attachmentService.waitForConnection(5_000L);

                            if (attachmentService.isConnected()) {
                                // The attachment is named by its content uri built from the row
                                // id; the flags keep their existing bits with 2 added.
                                attachmentService.download(attachment.accountId, contentUri.toString(), attachment.flags | 2);
                                Logger.debug("InlineAttachmentAdapter","%s %d %s %d",
                                        "Initiating download for MessageId: ", attachment.messageId, " AttId: ",  attachment.rowId);
                            } else {
                                Logger.info("InlineAttachmentAdapter","Unable to start download for attachment %d on message %d, messaging service not connected", attachment.rowId,
                                        attachment.messageId);
                            }
                            return null;
                        }
                    }.execute();

                break;
            case 2:
                startObserving(attachment);
                break;
            default:
                Logger.debug("InlineAttachmentAdapter", "download request is ignored, due to it's downloading or saved already. State: " + attachment.state);
        }

    }

    public MessageAttachmentValue findByCid(String cid) {
        // Accepts both forms, so "cid:img1" and "img1" look up the same key.
        if (cid.startsWith("cid:")) {
            cid = cid.substring(4);
        }

        // Returns null both for unknown cids and for cids scanned from the body but not yet
        // matched to an attachment.
        return inlineAttachments.get(cid);
    }

    public List<MessageAttachmentValue> getInlineAttachments() {
        List<MessageAttachmentValue> list = new ArrayList<>(inlineAttachments.values());
        // Drops the scanned cids that have no attachment, which are stored with null values.
        list.removeAll(Collections.singleton(null));
        return list;
    }

    /**
     * Returns the image data for the given cid, or null after triggering a download
     * when the attachment is not downloaded yet.
     */
    public InputStream openInlineStream(String cid) {
        Logger.debug("InlineAttachmentAdapter","searching for Inline image data for cid NO:" + cid);
        // Get attachmentValue corresponding to this cid
        // Ensure it's an image and has been downloaded
        // Return the data
        InputStream data = null;
        // Gives four outcomes: a downloaded image opens its content uri; a downloaded non-image
        // returns the placeholder resource; a known attachment with no uri starts a download and
        // returns null; an unknown cid returns the placeholder. The caller must close any stream
        // it receives.
        MessageAttachmentValue attachment = findByCid(cid);
        if (attachment != null) {
            if (attachment.uri != null) {
                if (AttachmentUtils.isImage(attachment.mimeType, true)) {
                    try {
                        Logger.debug("InlineAttachmentAdapter","trying to fetch image data from content url: "
                                + attachment.uri);
                        data = context.getContentResolver().openInputStream(Uri.parse(attachment.uri));

                    } catch (IOException e) {
                        // If the uri cannot be opened, data stays null, as in the
                        // not-yet-downloaded case.
                        e.printStackTrace();
                    }
                } else {
                    Logger.debug("InlineAttachmentAdapter","Setting an empty image for non-image inline attachments");
                    data = context.getResources().openRawResource(
                            StatusIcons.emptyImage);
                }
            } else {
                Logger.debug("InlineAttachmentAdapter","attachment (ID: " + attachment.rowId
                        + ") is not downloaded yet, trigger downloading");
                downloadAttachment(attachment);
            }
        } else {
            Logger.info("InlineAttachmentAdapter","failed to find corresponding attachment based on cid NO: " + cid);

            data = context.getResources().openRawResource(StatusIcons.emptyImage);
        }

        return data;
    }



    /**
     * Removes the attachment from the inline attachments and stops observing it.
     */

    public void removeInline(MessageAttachmentValue attachment) {
        // Removes only the plain cid key, so an entry stored under cid plus message id stays in
        // the map.
        inlineAttachments.remove(attachment.syncData2);
        stopObserving(attachment);
    }

    public boolean removeByCid(String cid) {
        boolean removed = false;
        MessageAttachmentValue attachment = findByCid(cid);
        if (attachment != null) {
            removeInline(attachment);
            removed = true;
        } else {
            Logger.info("InlineAttachmentAdapter","failed to remove corresponding attachment based on cid NO: " + cid);
        }
        return removed;
    }

    public void setListener(InlineAttachmentListener listener) {
        this.listener = listener;
        // Without a listener nothing receives results, so observers are stopped; timers already
        // posted still run.
        if (listener == null) {
            stopAllObservers();
        }
    }

    /**
     * Extracts Inline object cids in html body, Nos are stored in inlineAttachments.
     * Cid number doesn't contain "cid:", and has been HTML decoded already
     * A CID map is created like "cid": null
     * @param htmlBody html body for non file attachments
     */

    public void scanCids(String htmlBody) {
        Logger.debug("InlineAttachmentAdapter","setting cid Numbers by scaning html body");
        // Discards earlier cids, attachments and observers first, so each scan reflects only this
        // body.
        clearAll();
        if (! TextUtils.isEmpty(htmlBody)) {
            // Matches only double-quoted src values followed by whitespace or '>'. For example,
            // <img alt="x" src="cid:p1"> yields p1, while a single-quoted src is not found.
            Matcher m = CID_PATTERN.matcher(htmlBody);
            while (m.find()) {
                String cid = m.group(1);//cid number doesn't contain "cid:".
                // Cids are HTML-decoded so they match attachment cids. For example, "a&amp;b"
                // becomes "a&b".
                inlineAttachments.put(Html.fromHtml(cid).toString(), null);
            }
        }
        // Set even for an empty body, after which addInlineAttachment rejects every attachment.
        scanned = true;
        Logger.debug("InlineAttachmentAdapter","the size of added cid numbers are " + inlineAttachments.size());
    }

    /**
     * onIdle and the timed onInlineReady run on the adapter's main-thread handler.
     */
    public interface InlineAttachmentListener {
        void onAttachmentDownloaded(MessageAttachmentValue attachment);
        void onIdle(boolean ready);
        void onInlineReady();
    }
}
