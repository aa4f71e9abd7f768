/*
 * Caches conversation messages by id, together with their body text, contacts, attachments and
 * receipt counts, and starts background fetches for whatever is not loaded yet.
 * fetchMessagesForced queues ids into the pending lists and starts FetchBodiesTask and
 * FetchMsgDetailsTask work. onBodyFetched and onDetailsUpdated write results into the inner
 * MessageCache, notify the ConversationListener and drop finished ids from the pending lists. Body
 * text is resolved in order: an override, then the cached text, then a synchronous load in
 * computeBodyPreview. Workers are tracked in pendingTasks and cancelled by releaseWorkers. The
 * inline attachment loader is bound in attachView and bound again in onActivityCreated once the
 * application context is known.
 */
package com.garrobex.emailviews.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.LongSparseArray;

import app.attachment.AttachmentService;
import app.compose.LabeledFlag;
import app.compose.MessageBodyReader;
import app.conversation.ConversationMessage;
import app.html.HtmlOptimizer;
import app.log.Logger;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Manages model data (caching, loading)
 */
public class ConversationCacheManager extends ExternalImageCache implements InlineAttachmentAdapter.InlineAttachmentListener {
    private static final String LOG_TAG = "ConversationCacheManager";
    /**
     * The only store of per-message state; the public getters and updaters all delegate to it.
     */
    private MessageCache messageCache = new MessageCache();
    /**
     * Ids waiting for a contacts fetch. An id stays here until onDetailsUpdated removes it or
     * onDetach clears the list, so every fetchMessagesForced call in between includes it again.
     */
    private List<Long> pendingContactIds;
    /**
     * Ids waiting for an attachments fetch. queueAttachmentsFetch adds an id only when it is
     * neither pending nor loaded.
     */
    private List<Long> pendingAttachmentIds;
    /**
     * Ids waiting for a recipients fetch. They are de-duplicated but, unlike the other lists, not
     * filtered by loaded state.
     */
    private List<Long> pendingRecipientIds;
    /**
     * May be null (before setListener and after onDetach); every callback checks it first.
     */
    private ConversationListener listener;
    /**
     * Set by markFlagged and read by isFlagged. It is separate from the per-message flags in
     * messageCache, which isBodyOptimized reads.
     */
    private LongSparseArray<Boolean> flaggedIds;
    /**
     * Guarded by synchronizing on the list itself. It is set to null in onDestroy, after which
     * addWorker and removeWorker skip it.
     */
    private List<Releasable> pendingTasks;
    /**
     * Held weakly so this cache does not keep the attachment service alive.
     */
    private WeakReference<AttachmentService> viewRef;
    /**
     * Application context taken in onActivityCreated; null before that, and computeBodyPreview
     * passes it to the body loaders.
     */
    private android.content.Context context;
    /**
     * Indexes inline attachments by content id and opens their streams; updateDetails fills the
     * index.
     */
    private InlineAttachmentAdapter loader;

    /**
     * Per-message maps keyed by message id. Only messages present in messages count as cached, and
     * most lookups check contains first.
     */
    private class MessageCache {
        /**
         * The lint warning about using a sparse array for Long keys is suppressed for this
         * HashMap.
         */
        @SuppressLint("UseSparseArrays")
        private HashMap<Long, ConversationMessage> messages;
        /*
         * Replacement texts for message bodies, keyed by message id.
         */
        private LongSparseArray<String> textOverrides;
        /**
         * The enabled flag of the last body label loaded for each message, written by updateBody
         * and computeBodyPreview.
         */
        private LongSparseArray<Boolean> flaggedIds;

        MessageCache() {
            this.messages = new HashMap<Long, ConversationMessage>();
            this.textOverrides = new LongSparseArray<String>();
            this.flaggedIds = new LongSparseArray<Boolean>();
        }

        ConversationMessage removeMessage(long id) {
            return this.messages.remove(id);
        }

        /**
         * Updates the cached message with the new body and its loaded text and flag.
         *
         * @param id the id of the message to update
         * @param body the new body
         * @param bodyLabel the loaded body text and flag
         */
        public void updateBody(Long id, MessageBodyValue body, LabeledFlag bodyLabel) {
            // A null label or an uncached id leaves everything unchanged. Removing the override
            // makes getText return the freshly loaded body instead of the old replacement.
            if (bodyLabel != null && contains(id)) {
                ConversationMessage msg = this.messages.get(id);
                msg.setBody(body);
                msg.transientString2 = bodyLabel.text;
                this.flaggedIds.put(id, bodyLabel.enabled);
                this.textOverrides.remove(id);
            }
        }

        /**
         * Adds an override to a message's text.
         *
         * @param bodyId The id of the message to update
         * @param replacementHtml The replacement text.
         */
        public void overrideText(long bodyId, String replacementHtml) {
            // A null replacement is ignored, so any existing override stays in place.
            if (replacementHtml == null) {
                return;
            }
            this.textOverrides.put(bodyId, replacementHtml);
        }

        public boolean isFlagged(long msgId) {
            // An id that is no longer cached reports false, even if an old flag is still stored
            // for it.
            if (contains(msgId)) {
                Boolean isFlagged = flaggedIds.get(msgId);
                // A missing flag counts as false.
                if (isFlagged != null && isFlagged) {
                    return true;
                }
            }
            return false;
        }

        public void updateDetails(Long msgId, ArrayList<MessageContactValue> contacts, List<MessageAttachmentValue> attachments, ReceiptCounts receipts) {
            if (contains(msgId)) {
                ConversationMessage msg = messages.get(msgId);

                // Each null argument leaves that part of the message unchanged, so a result
                // carrying only contacts updates only contacts.
                if (contacts != null) {
                    msg.replaceContacts(contacts);
                }
                if (attachments != null) {
                    msg.replaceAttachments(attachments);

                    // Index the inline attachments so they can be looked up by content id.
                    loader.filterInlineAttachmentsBy(attachments, true);
                }
                if (receipts != null) {
                    msg.receiptCounts = receipts;
                }
            }
        }

        /**
         * An existing entry with the same id is kept. mergeMessage therefore removes the old
         * object first so that the updated one is stored.
         */
        private void addMessage(ConversationMessage message) {
            if (!messages.containsKey(message.getId())) {
                messages.put(message.getId(), message);
            }
        }

        /**
         * Only messages are cleared; textOverrides and flaggedIds keep their entries.
         */
        public void clear() {
            messages.clear();
        }

        /**
         * Returns the map's live values view, so later cache changes show through it.
         */
        public Collection<ConversationMessage> getMessages() {
            return messages.values();
        }

        /**
         * Returns the override text if there is one, otherwise the message's body text.
         */
        public String getText(long id) {
            // An override wins even over a loaded body. Otherwise getBodyText is used, which may
            // load the body synchronously.
            int overrideIndex = this.textOverrides.indexOfKey(id);
            return overrideIndex >= 0 ? this.textOverrides.get(id) : getBodyText(id);
        }

        /**
         * Attempts to load the message body and assigns the result to the message reference. If the conversations must be wrapped in an html
         * body and optimized, this method performs these tasks before assigning.
         *
         * @param msgId the id of the message whose body is being optimized.
         */
        public String computeBodyPreview(long msgId) {
            // Works only for a cached message with exactly one body; any other count returns null.
            // The body text is read without a length limit (Integer.MAX_VALUE).
            ConversationMessage msg = messages.get(msgId);
            if (msg != null) {
                List<MessageBodyValue> bodies = msg.getBodies();
                if (bodies != null && bodies.size() == 1) {
                    MessageBodyValue body = MessageBodyValue.loadByMessageId(context, msgId);
                    LabeledFlag bodyLabel = MessageBodyReader.readBodyTextLimited(bodies.get(0).bodyUri, context, Integer.MAX_VALUE);
                    // Missing or empty text is logged and returns null without caching anything,
                    // so a later call tries again.
                    if (bodyLabel == null || TextUtils.isEmpty(bodyLabel.text)) {
                        Logger.error(LOG_TAG, "Message body is not loaded for msgId " + msgId);
                        return null;
                    }

                    String result;
                    // Plain-text bodies are converted to HTML markup. HTML bodies with bit value 2
                    // set in state are logged as already optimized and used as they are; the rest
                    // go through HtmlOptimizer.
                    if (body.isPlainType()) {
                        SpannableString spannable = new SpannableString(bodyLabel.text);
                        result = Html.toHtml(spannable);
                    } else if ((body.state & 2) != 0) {
                        Logger.debug(LOG_TAG, "Message (id:%d) already optimized", msgId);
                        result = bodyLabel.text;
                    } else {
                        Logger.debug(LOG_TAG, "Message (id:%d) not optimized yet", msgId);
                        result = HtmlOptimizer.optimize(bodyLabel.text, msgId);
                    }

                    // Caching the result lets getBodyText and isTextCached skip a reload next
                    // time. The label's flag is what isFlagged later reports.
                    msg.transientString2 = result;
                    flaggedIds.put(msgId, bodyLabel.enabled);
                    return result;
                }
            }
            return null;
        }

        ConversationMessage getMessage(long id) {
            return this.messages.get(id);
        }

        private List<MessageAttachmentValue> getAttachments(long id) {
            MessageValue message = messages.get(id);
            // Returns null until attachmentsSet is true, so null means "not loaded" rather than
            // "no attachments".
            return hasAttachments(id) && message != null ? message.getAttachments() : null;
        }

        private List<MessageContactValue> getContacts(long msgId) {
            MessageValue message = messages.get(msgId);
            return hasContacts(msgId) && message != null ? message.getContacts() : null;
        }

        public String getBodyText(long msgId) {
            MessageValue message = messages.get(msgId);
            String text = null;
            if (message != null) {
                // The first access loads and caches the text. A failed load returns null and is
                // retried on the next access.
                text = message.transientString2 != null ? message.transientString2 : computeBodyPreview(msgId);
            }
            return text;
        }

        public ReceiptCounts getReceiptCounts(long id) {
            ConversationMessage msg = messages.get(id);
            return msg != null ? msg.receiptCounts : null;
        }

        public boolean hasAttachments(long msgId) {
            return contains(msgId) && messages.get(msgId).attachmentsSet;
        }

        public boolean isTextCached(long id) {
            // True when an override or a stored text exists. Unlike getText, this never starts a
            // load.
            int overrideIndex = this.textOverrides.indexOfKey(id);
            if (overrideIndex < 0) {
                if (this.messages.containsKey(id)) {
                    MessageValue msg = messages.get(id);
                    return msg != null && msg.transientString2 != null;
                } else {
                    return false;
                }
            }
            return true;
        }

        public boolean hasContacts(long msgId) {
            return contains(msgId) && messages.get(msgId).contactsSet;
        }

        public boolean contains(long id) {
            // An id mapped to null counts as absent.
            return messages.containsKey(id) && messages.get(id) != null;
        }

        public boolean isEmpty() {
            return this.messages.isEmpty();
        }
    }

    /**
     * Callbacks for load progress. Every call in this class is made only while a listener is set.
     */
    public interface ConversationListener {
        void onRecipientsUpdated(long id);

        void onAttachmentsUpdated(long id);

        void onLoadingFinished();

        void onLoading(boolean flag);

        void onBodyLoaded(long id);

        void onAttachmentChanged(long id);

        void onContactsUpdated(long id);
    }

    /**
     * context stays null until onActivityCreated; messageCache is created by its field
     * initializer.
     */
    public ConversationCacheManager() {
        pendingContactIds = new ArrayList<Long>();
        pendingAttachmentIds = new ArrayList<Long>();
        pendingRecipientIds = new ArrayList<Long>();
        flaggedIds = new LongSparseArray<Boolean>();
        pendingTasks = new ArrayList<Releasable>();
        loader = new InlineAttachmentAdapter();
    }

    /**
     * A finished download is reported as a change to the message that owns the attachment.
     */
    @Override
    public void onAttachmentDownloaded(MessageAttachmentValue attachment) {
        if (listener != null) {
            listener.onAttachmentChanged(attachment.messageId);
        }
    }

    /**
     * Only content ids already indexed by updateDetails through the loader can be opened.
     */
    public InputStream openAttachmentStream(String cid) {
        return loader.openInlineStream(cid);
    }

    public ConversationMessage getMessage(long id) {
        return messageCache.getMessage(id);
    }

    public long parseMessageId(String url) {
        // Strips every double quote and then the first "m": "\"m42\"" becomes "m42", then "42",
        // giving 42. Non-numeric input throws NumberFormatException, which getTextById catches.
        return Long.parseLong(url.replaceAll("\"", "").replaceFirst("m", ""));
    }

    public String getBodyText(long msgId) {
        return messageCache.getBodyText(msgId);
    }

    /**
     * When counts are missing, a recipients fetch is queued as a side effect and null is returned.
     * The fetch itself starts on the next fetchMessagesForced call.
     */
    public ReceiptCounts getReceiptCounts(long id) {
        ReceiptCounts result = messageCache.getReceiptCounts(id);
        if (result == null) {
            queueRecipientsFetch(id);
        }
        return result;
    }

    public boolean isAttachmentsLoaded(long id) {
        return messageCache.hasAttachments(id);
    }

    public boolean isBodyLoaded(long msgId) {
        return messageCache.isTextCached(msgId);
    }

    public boolean isContactsLoaded(long id) {
        return messageCache.hasContacts(id);
    }

    public boolean isMessageCached(long id) {
        return messageCache.contains(id);
    }

    public boolean isCacheEmpty() {
        return messageCache.isEmpty();
    }

    /**
     * Reads the flag stored when a body was loaded, not the one set by markFlagged.
     */
    public boolean isBodyOptimized(long id) {
        return messageCache.isFlagged(id);
    }

    public boolean isFlagged(long bodyId) {
        // Ids never passed to markFlagged report false.
        return flaggedIds.get(bodyId, false);
    }

    public long storeBody(MessageBodyValue body, LabeledFlag bodyLabel) {
        // -1 is returned when body is null. With a null label the id is returned but nothing is
        // stored.
        long itemId = -1;
        if (body != null) {
            itemId = body.messageId;
            if (bodyLabel != null) {
                updateBody(itemId, body, bodyLabel);
            }
        }
        return itemId;
    }

    public void onBodyFetched(MessageBodyValue body, LabeledFlag bodyLabel) {
        long itemId = storeBody(body, bodyLabel);
        // The listener is told about the returned id, which is -1 when body was null.
        if (this.listener != null) {
            listener.onBodyLoaded(itemId);
        }
    }

    public void queueAttachmentsFetch(long id) {
        // Skipped when the id is already pending or its attachments are loaded; the contains check
        // is a linear scan.
        if (!pendingAttachmentIds.contains(id) && !isAttachmentsLoaded(id)) {
            Logger.debug(LOG_TAG, "queueAsyncAttachmentsFetch[%d]", id);
            pendingAttachmentIds.add(id);
        }
    }

    public void queueContactsFetch(long id) {
        if (!pendingContactIds.contains(id) && !isContactsLoaded(id)) {
            Logger.debug(LOG_TAG, "queueAsyncContactsFetch[%d]", id);
            pendingContactIds.add(id);
        }
    }

    public void queueRecipientsFetch(long id) {
        // Queued even if receipt counts are already cached; only duplicates are skipped.
        if (!pendingRecipientIds.contains(id)) {
            Logger.debug(LOG_TAG, "queueAsyncRecipientsFetch[%d]", id);
            pendingRecipientIds.add(id);
        }
    }

    public void removeMessage(long id) {
        messageCache.removeMessage(id);
    }

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    public void attachView(AttachmentService view) {
        this.viewRef = new WeakReference<AttachmentService>(view);
        // The context may still be null here; onActivityCreated binds the loader again once it is
        // set.
        loader.setContextAndService(context, viewRef.get());
        loader.setListener(this);
    }

    public void markFlagged(long bodyId) {
        flaggedIds.put(bodyId, true);
    }

    public void fetchMessages(List<Long> msgIds, List<Long> bodyIds, int priority) {
        fetchMessagesForced(msgIds, bodyIds, priority, false);
    }

    public void fetchMessagesForced(List<Long> msgIds, List<Long> bodyIds, int priority, boolean forceBody) {
        // Message ids get contacts, attachments and body fetches, while bodyIds get only bodies.
        // forceBody reloads bodies that are already cached.
        if (msgIds != null && msgIds.size() > 0) {
            for (long id : msgIds) {
                queueContactsFetch(id);
                queueAttachmentsFetch(id);
                if (!isBodyLoaded(id) || forceBody) {
                    new FetchBodiesTask(this, 0)
                        .executeOnExecutor(PriorityAsyncTask.threadPoolExecutor, id, priority);
                }
            }
        }
        if (bodyIds != null && bodyIds.size() > 0) {
            for (long id : bodyIds) {
                if (!isBodyLoaded(id) || forceBody) {
                    Logger.debug(LOG_TAG, "getting BODY[%d]", id);
                    new FetchBodiesTask(this, 1)
                        .executeOnExecutor(PriorityAsyncTask.threadPoolExecutor, id, priority);
                }
            }
        }
        // A single task covers all pending contact ids. Ids stay pending until onDetailsUpdated
        // removes them.
        if (pendingContactIds.size() > 0) {
            Logger.debug(LOG_TAG, "getting CONTACTS: %s", pendingContactIds.toString());
            new FetchMsgDetailsTask(this, pendingContactIds, FetchMsgDetailsTask.DetailType.Contacts, 2)
                .executeOnExecutor(PriorityAsyncTask.threadPoolExecutor);
        }
        if (pendingAttachmentIds.size() > 0) {
            Logger.debug(LOG_TAG, "getting ATTACHMENTS: %s", pendingAttachmentIds.toString());
            new FetchMsgDetailsTask(this, pendingAttachmentIds, FetchMsgDetailsTask.DetailType.Attachments, 2)
                .executeOnExecutor(PriorityAsyncTask.threadPoolExecutor);
        }
        // new Handler() binds to the calling thread's looper, so this must run on a looper thread.
        // The pending list is read when the runnable runs 400 ms later, so ids queued in between
        // are included.
        if (pendingRecipientIds.size() > 0) {
            // The recipients fetch is started after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(LOG_TAG, "getting RECIPIENTS: %s", pendingRecipientIds.toString());
                    new FetchMsgDetailsTask(ConversationCacheManager.this, pendingRecipientIds, FetchMsgDetailsTask.DetailType.RecipientsDelta, 2)
                        .executeOnExecutor(PriorityAsyncTask.threadPoolExecutor);
                }
            }, 400);
        }
    }


    public void updateBody(Long msgId, MessageBodyValue body, LabeledFlag bodyLabel) {
        messageCache.updateBody(msgId, body, bodyLabel);
    }

    public void overrideText(long bodyId, String replacementHtml) {
        messageCache.overrideText(bodyId, replacementHtml);
    }


    /**
     * Retains information that's probably not loaded yet from updates.
     *
     * @param id the id of the message to update
     * @param updated the updated message object
     */
    public void mergeMessage(long id, ConversationMessage updated) {
        // Updates for uncached ids are dropped.
        if (!isMessageCached(id)) {
            return;
        }

        // The updated object replaces the cached one but keeps contacts and attachments it has not
        // loaded, the first old body, and any old receipt counts.
        ConversationMessage reportedMessage = this.messageCache.removeMessage(id);
        this.messageCache.addMessage(updated);
        if (!updated.contactsSet) {
            updated.replaceContacts(reportedMessage.getContacts());
        }
        if (!updated.attachmentsSet) {
            updated.replaceAttachments(reportedMessage.getAttachments());
        }
        if (reportedMessage.getBodies().size() > 0) {
            updated.setBody(reportedMessage.getBodies().get(0));
        }
        if (reportedMessage.receiptCounts != null) {
            updated.receiptCounts = reportedMessage.receiptCounts;
        }
    }

    @Override
    public void onInlineReady() {
        if (listener != null) {
            listener.onLoadingFinished();
        }
    }

    @Override
    public void onIdle(boolean flag) {
        if (listener != null) {
            listener.onLoading(flag);
        }
    }

    public void updateDetails(Long msgId, ArrayList<MessageContactValue> contacts, List<MessageAttachmentValue> attachments, ReceiptCounts receipts) {
        this.messageCache.updateDetails(msgId, contacts, attachments, receipts);
    }

    public void onDetailsUpdated(Long msgId, ArrayList<MessageContactValue> contactResults, List<MessageAttachmentValue> attachments,
                                 ReceiptCounts receiptStr) {
        // msgId is a Long, so the remove calls below use List.remove(Object) and not removal by
        // index. Ids are removed only while a listener is set.
        updateDetails(msgId, contactResults, attachments, receiptStr);
        if (this.listener != null) {
            if (contactResults != null) {
                listener.onContactsUpdated(msgId);
                pendingContactIds.remove(msgId); // On completion
            }
            if (attachments != null) {
                listener.onAttachmentsUpdated(msgId);
                pendingAttachmentIds.remove(msgId); // On completion
            }
            if (receiptStr != null) {
                // Counts with both values at zero notify nobody and keep the id pending, so it is
                // fetched again.
                if (receiptStr.added != 0 || receiptStr.removed != 0) {
                    listener.onRecipientsUpdated(msgId);
                    pendingRecipientIds.remove(msgId);
                }
            }
        }
    }

    @Override
    public void addWorker(Releasable worker) {
        // After onDestroy the list is null and the worker is not tracked.
        if (this.pendingTasks != null) {
            synchronized (this.pendingTasks) {
                this.pendingTasks.add(worker);
            }
        }
    }

    @Override
    public android.content.Context getContext() {
        return this.context;
    }

    @Override
    public void removeWorker(Releasable worker) {
        // The worker is released even when the list is already gone.
        worker.release();
        if (this.pendingTasks != null) {
            synchronized (this.pendingTasks) {
                this.pendingTasks.remove(worker);
            }
        }
    }

    /**
     * Releases memory resources by forcing the workers to do it instead of relying on GC.
     */
    private void releaseWorkers() {
        // Unfinished PriorityAsyncTask workers are cancelled with interruption and released.
        // Workers of other types are not released but are still cleared from the list.
        synchronized (this.pendingTasks) {
            for (Releasable asyncWorker : pendingTasks) {
                if (asyncWorker instanceof PriorityAsyncTask) {
                    if (((PriorityAsyncTask) asyncWorker).getStatus() != PriorityAsyncTask.Status2.FINISHED) {
                        ((PriorityAsyncTask) asyncWorker).cancel(true);
                    }
                    asyncWorker.release();
                }
            }
            this.pendingTasks.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // The context is taken only from a live, non-finishing activity; the application context
        // outlives the activity.
        if (activity != null && !activity.isFinishing()) {
            this.context = activity.getApplicationContext();
            if (this.viewRef != null) {
                // Bind the loader with the application context.
                loader.setContextAndService(context, viewRef.get());
                loader.setListener(this);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity re-creation, so the cache survives configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseWorkers synchronizes on pendingTasks, so it must run before the list is set to
        // null.
        releaseWorkers();
        pendingTasks = null;
        loader.clearAll();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cached messages are kept; only the listener and the queued ids are dropped.
        listener = null;
        pendingContactIds.clear();
        pendingAttachmentIds.clear();
        pendingRecipientIds.clear();
    }

    public void addMessage(ConversationMessage message) {
        messageCache.addMessage(message);
    }

    public void clearCache() {
        // Unlike onDestroy, this keeps pendingTasks usable for new workers.
        messageCache.clear();
        releaseWorkers();
    }

    public Collection<ConversationMessage> getMessages() {
        return messageCache.getMessages();
    }

    public List<MessageAttachmentValue> getAttachments(long id) {
        return messageCache.getAttachments(id);
    }

    public String getOverrideOrText(long msgId) {
        return messageCache.getText(msgId);
    }

    public String getTextById(String uri) {
        long id = -1;
        try {
            id = parseMessageId(uri);
        } catch (NumberFormatException e) {}
        // A failed parse leaves the -1 sentinel and returns null; a real id of -1 also yields
        // null.
        return id == -1 ? null : getOverrideOrText(id);
    }

    public List<MessageContactValue> getContacts(long msgId) {
        return messageCache.getContacts(msgId);
    }

    /**
     * Returns a list of unread items.
     */
    public List<ConversationMessage> getUnreadMessages() {
        List<ConversationMessage> list = new ArrayList<ConversationMessage>();
        // The order follows the HashMap's iteration order, not the conversation order.
        for (ConversationMessage message : getMessages()) {
            if (message.isStateBit0()) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Loads and optimizes the body of a cached message; returns null for an id of -1.
     *
     * @param msgId the id of the message whose body is being optimized.
     */
    public String getBodyPreview(long msgId) {
        // Any other id loads and optimizes the body synchronously on every call and overwrites the
        // cached text.
        return msgId == -1 ? null : messageCache.computeBodyPreview(msgId);
    }

    /**
     * Returns an attachment instance whose content-id has been indexed by this instance.
     *
     * @param cid the content id of the attachment
     */
    public MessageAttachmentValue getAttachment(String cid) {
        return loader.findByCid(cid);
    }
}
