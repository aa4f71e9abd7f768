/*
 * Loads details for a list of messages on a background thread and hands them to a
 * ConversationCacheManager through the progress callback. The constructor registers the task with
 * that host and copies the ids. doInBackground walks the ids, loads contacts, attachments or
 * receipt counts depending on the detail type, and publishes one update per message. onPostExecute
 * unregisters the task, and release clears the host, which stops both the loop and any further
 * deliveries.
 */
package com.garrobex.emailviews.ui;

import android.content.Context;

import app.log.Logger;
import app.messageutil.MessageCryptoHelper;
import app.security.SecureAttachmentValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageContactValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FetchMsgDetailsTask extends PriorityAsyncTask<Void, Object, Void> implements Releasable {

    private ConversationCacheManager host;

    /**
     * Weak so the task does not keep the host's context alive; if the context is collected, the
     * loop ends.
     */
    private WeakReference<Context> contextRef;

    /**
     * Also serves as the task's priority.
     */
    private int requestCode;

    private List<Long> messageIds;

    private DetailType detailType;

    String tag = "FetchMsgDetailsTask";

    public enum DetailType {
        Contacts,
        Attachments,
        HeaderDetails,
        RecipientsDelta
    }

    FetchMsgDetailsTask(ConversationCacheManager host, List<Long> messageIds, DetailType detailType, int requestCode) {
        if (host != null) {
            this.host = host;
            this.host.addWorker(this);
            this.contextRef = new WeakReference<Context>(this.host.getContext());
        }
        this.requestCode = requestCode;
        this.detailType = detailType;
        this.messageIds = new ArrayList<>();

        final int c = messageIds.size();
        for (int i = 0; i < c; i++) {
            // Copied so that later changes to the caller's list do not affect the background loop.
            this.messageIds.add(i, messageIds.get(i).longValue());
        }
    }

    /**
     * An account that is both secure and encrypted yields an empty list. Other secure accounts
     * read the secure attachment table, and all remaining accounts read the plain one.
     */
    private List<MessageAttachmentValue> loadAttachments(Context context, long messageId) {
        if (MessageCryptoHelper.isSecureAccount(context, messageId)) {
            if (MessageCryptoHelper.isAccountEncrypted(context, messageId)) {
                return new ArrayList<>();
            } else {
                return SecureAttachmentValue.listByMessageId(context, messageId);
            }
        } else {
            return MessageAttachmentValue.listByMessageId(context, messageId);
        }
    }

    @Override
    public void release() {
        host = null;
    }

    @Override
    protected int getPriority() {
        return requestCode;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Skipped once the task is cancelled or released, so a released host gets no more updates.
        if (!isCancelled() && host != null) {
            Long messageId = (Long) values[0];
            // publishProgress here always sends four values, so these fallbacks apply only to
            // shorter arrays; a null entry for an unused detail type is passed on as null.
            ArrayList<MessageContactValue> contacts = values.length > 1 ? (ArrayList<MessageContactValue>) values[1] : new ArrayList<>();
            List<MessageAttachmentValue> attachments = values.length > 2 ? (List<MessageAttachmentValue>) values[2] : new ArrayList<>();
            ReceiptCounts deliveryDetail = values.length > 3 ? (ReceiptCounts) values[3] : new ReceiptCounts();
            host.onDetailsUpdated(messageId, contacts, attachments, deliveryDetail);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = contextRef.get();
        // Checked before each message, so cancelling or releasing takes effect between messages,
        // not during a query.
        for (int i = 0, c = messageIds.size(); i < c && !isCancelled() && host != null && context != null; i++) {

            long messageId = messageIds.get(i);
            ArrayList<MessageContactValue> contacts = null;
            List<MessageAttachmentValue> attachments = null;
            ReceiptCounts deliveryDetail = null;

            switch (detailType) {

                // HeaderDetails loads both contacts and attachments; RecipientsDelta loads only
                // receipt counts.
                case HeaderDetails:
                    contacts = MessageContactValue.queryForMessage(context, messageId);
                    attachments = loadAttachments(context, messageId);
                    break;

                case Contacts:
                    Logger.debug(tag, "GET CONTACTS[%d]", messageId);
                    contacts = MessageContactValue.queryForMessage(context, messageId);
                    break;

                case Attachments:
                    Logger.debug(tag, "GET ATTACHMENTS[%d]", messageId);
                    attachments = loadAttachments(context, messageId);
                    break;

                case RecipientsDelta:
                    deliveryDetail = ReceiptCounts.loadCounts(context, messageId);
                    break;
            }

            // Sent even when every detail is null, so the host hears about each id.
            publishProgress(messageId, contacts, attachments, deliveryDetail);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (host != null) {
            host.removeWorker(this);
        }
    }
}
