/*
 * Wraps a message row with the state a conversation view needs: a formatted body, whether remote
 * images are present and blocked, and the attachments left to list once those referenced inline by
 * the body are removed. loadBody fills the HTML or plain text body, and setBody rescans it for cid
 * image references. setAttachments stores the attachment list and recomputes the visible subset
 * from those references. The inlineScanned and attachmentsComplete flags cache that work, so
 * repeated getVisibleAttachments calls rebuild only while the body or attachment list is
 * incomplete. Equality and hashCode use only the entity key, while the hashCodeWith methods give
 * change-detection codes.
 */
package com.garrobex.emailviews.ui.browse;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import com.garrobex.common.content.CursorCreator;
import com.garrobex.emailviews.util.HtmlTextCleaner;
import com.garrobex.emailviews.util.MessageBodyFormatter;
import com.garrobex.emailviews.ui.ConversationContact;
import com.garrobex.emailviews.ui.ConversationItem;
import com.garrobex.provider.MessageColumns;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MessageValue subclass with helpers for displaying a message within a conversation.
 */
public class ConversationMessage extends MessageValue implements ConversationItem {

    /**
     * Set once the visible list was built from a scanned body and a full attachment list; while
     * true, filterVisibleAttachments keeps the cached list, and setAttachments clears it.
     */
    private boolean attachmentsComplete = false;
    /**
     * True when inlineCids came from scanning a body; setBody clears it so the next
     * collectInlineCids call rescans.
     */
    private boolean inlineScanned;
    /**
     * Content ids treated as inline; null until collectInlineCids or setInlineCids runs, and
     * filterVisibleAttachments needs it non-null as soon as an attachment has a content id.
     */
    private List<String> inlineCids;
    private List<MessageAttachmentValue> visibleAttachments = new ArrayList<>();
    /**
     * Set when the first body has a non-zero type or when getDisplayHtml had to convert text to
     * HTML; nothing here resets it.
     */
    private boolean bodyFromPlainText = false;

    public ConversationMessage(final Cursor c) {
        super(c);
    }

    /**
     * True only when images are not allowed and the body holds at least one img whose src is not a
     * cid or content reference.
     */
    public boolean hasBlockedImages() {
        return !mImagesAllowed && hasInlineImages();
    }

    /**
     * Transient, so Java serialization skips it; getConversation returns null until a holder is
     * set.
     */
    private transient ConversationHost.ConversationSource conversationHolder;

    public void setConversationHolder(final ConversationHost.ConversationSource holder) {
        conversationHolder = holder;
    }

    public ConversationValue getConversation() {
        return (conversationHolder != null) ? conversationHolder.getConversation() : null;
    }

    /**
     * @return hashCode determined by this message's id and state, along with the expected
     * attachment count and the ids of all of this message's attachments.
     */
    public int hashCodeWithAttachments() {
        return Objects.hashCode(mId, getState(), sumAttachmentIds());
    }

    private int sumAttachmentIds() {
        // Starts from the expected total so that a change in count alone alters the code; for
        // example, a total of 2 with ids 5 and 7 gives 14.
        int n = getTotalAttachments();
        for (MessageAttachmentValue att : getAttachments()) {
            n += att.mId;
        }
        return n;
    }

    public int hashCodeWithAlternateB() {
        // Combines only the id with mSecondaryValue, leaving the state out.
        return Objects.hashCode(mId, mSecondaryValue);
    }

    /**
     * @return hashCode determined by this message's id and state.
     */
    public int hashCodeByIdAndState() {
        return Objects.hashCode(mId, getState());
    }

    /**
     * @return hashCode determined by this message's id and alternate value.
     */
    public int hashCodeWithAlternate() {
        return Objects.hashCode(mId, mAlternateValue);
    }

    @Override
    public void loadBody(final Context context) {
        // Goes through the overridable loadMessageDetails, so subclasses can fill the bodies from
        // another source before the first one is formatted.
        loadMessageDetails(context);

        List<MessageBodyValue> bodies = getBodies();
        if (!bodies.isEmpty()) {
            MessageBodyValue body = bodies.get(0);
            // Only the first body is used: type 0 is stored as HTML, and any other type goes to
            // the text body and marks the message as plain text.
            if (body.mType == 0) {
                mHtmlBody = MessageBodyFormatter.format(body.mContent, context);
            } else {
                mTextBody = MessageBodyFormatter.format(body.mContent, context);
                bodyFromPlainText = true;
            }
            // setBody comes after the formatted fields are set because it rescans the display HTML
            // for inline cids.
            setBody(body);
        }
    }

    public void loadMessageDetails(final Context context) {
        super.loadBody(context);
    }

    public boolean isBodyFromPlainText() {
        return bodyFromPlainText;
    }

    /**
     * Loads the message body and cleans up its HTML part, if there is one.
     */
    public void loadBodyAndNormalize(final Context context) {
        loadBody(context);
        // Cleaning runs only on a non-empty HTML body, after loadBody has already scanned inline
        // cids, so the cid list reflects the uncleaned HTML.
        if (mHtmlBody != null && !mHtmlBody.isEmpty()) {
            mHtmlBody = HtmlTextCleaner.clean(mHtmlBody);
        }
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getDisplayHtml() {
        String html = "";
        // Prefers HTML; plain text is escaped into HTML through Html.toHtml; with neither, an
        // empty string is returned.
        if (!TextUtils.isEmpty(mHtmlBody)) {
            // Try using HTML first
            html = mHtmlBody;
        } else if (!TextUtils.isEmpty(mTextBody)) {
            // Then simple text (converted to html)
            html = Html.toHtml(new SpannableString(mTextBody));
            // This marks the message as plain text as a side effect, which collectInlineCids
            // triggers whenever it scans a text-only body.
            bodyFromPlainText = true;
        }
        return html;
    }

    @Override
    public boolean hasInlineImages() {
        // Falls back to the first body's raw text when no HTML body has been formatted yet, so the
        // check works before loadBody.
        String html = mHtmlBody;
        if (html == null) {
            List<MessageBodyValue> bodies = getBodies();
            if (bodies != null && bodies.size() > 0) {
                final MessageBodyValue body = bodies.get(0);
                html = body.getBodyText();
            }
        }
        return !TextUtils.isEmpty(html) && IMG_SRC_PATTERN.matcher(html).find();
    }

    @Override
    public boolean equals(final Object o) {
        // handle null, or wrong class
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof ConversationMessage)) {
            return false;
        }
        ConversationMessage msg = (ConversationMessage) o;
        // Equality uses the entity key alone, and hashCode hashes the same key, giving 0 when it
        // is null; two messages with null keys are equal.
        return Objects.equal(mEntityKey, msg.mEntityKey);
    }

    @Override
    public int hashCode() {
        return mEntityKey == null ? 0 : mEntityKey.hashCode();
    }

    /**
     * Group 1 captures the text after cid: up to the closing quote, and the quote must be followed
     * by whitespace or a closing bracket; for src="cid:part1?msgid=42" collectInlineCids stores
     * part142.
     */
    private static final Pattern IMG_CID_PATTERN = Pattern.compile("<img\\s+[^>]*src=\"cid:([^>\"]*)\"[\\s>]", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Matches an img whose src does not begin with cid or content, that is, one pointing
     * elsewhere; these are the images that can be blocked.
     */
    private static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img\\s+[^>]*src=\"(?!cid|content)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    public boolean pendingDraft;
    public boolean pendingDownload;
    public boolean contactsLoaded;
    public boolean attachmentsLoaded;
    public ConversationContact contact = null;

    /**
     * Allows the blocked images from the specified address to load inline for this message and for subsequent messages recieved from the address.
     *
     * @param handler Instance of {@code AsyncQueryHandler} that will be used to set the <code>download_images</code> flag for the address
     * @param address The address whose images we want to load
     */
    public void allowImagesFromAddress(final AsyncQueryHandler handler, final String address) {
        // The local flag is set at once, so hasBlockedImages turns false before the asynchronous
        // update finishes; the update uses token 0, no cookie and no selection.
        mImagesAllowed = true;

        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("download_images", 1);
        handler.startUpdate(0, null, MessageColumns.ConversationColumns.CONTENT_URI, values, null, null);
    }

    public boolean hasNoBody() {
        return TextUtils.isEmpty(mHtmlBody) && TextUtils.isEmpty(mTextBody);
    }

    /**
     * @return Whether the message is an encrypted message.
     */
    public boolean isSecureMessage() {
        return false;
    }

    public static final CursorCreator<ConversationMessage> CREATOR = new CursorCreator() {
        public ConversationMessage fromCursor(final Cursor c) {
            return new ConversationMessage(c);
        }

        @Override
        public String toString() {
            return "ConversationMessage CursorCreator";  // NON-NLS
        }

		@Override
		public Object create(final Cursor cursor) {
			return new ConversationMessage(cursor);
		}
    };

    public void setAttachments(final List<MessageAttachmentValue> attachments) {
        // A null list is ignored and leaves the current attachments and flags unchanged.
        if (attachments != null) {
            if (mAttachments == null) {
                mAttachments = new ArrayList<>();
            }
            // Clearing the completion flag forces filterVisibleAttachments to rebuild; the total
            // is set to the new size so the list counts as fully loaded, and cids are collected
            // before filtering because the filter reads them.
            attachmentsComplete = false;
            clearAttachments();
            mAttachments.addAll(attachments);
            mTotalAttachments = attachments.size();
            onAttachmentsChanged();
            collectInlineCids();
            filterVisibleAttachments();
            attachmentsLoaded = true;
        }
    }

    public void setContacts(final List<MessageContactValue> allContacts) {
        // A null list is ignored; otherwise the contacts are replaced, not merged.
        if (allContacts != null) {
            clearContacts();
            super.addContacts(allContacts);
            contactsLoaded = true;
        }
    }

    @Override
    public void setBody(final MessageBodyValue messageBody) {
        // A null body is ignored; otherwise the scan flag is cleared so the new body is searched
        // for inline cids.
        if (messageBody != null) {
            super.setBody(messageBody);
            inlineScanned = false;
            collectInlineCids();
        }
    }

    /**
     * @return the number of visible attachments
     */
    public int getAttachmentCount() {
        return getVisibleAttachments().size();
    }

    public List<MessageAttachmentValue> getVisibleAttachments() {
        // Recomputes only when every expected attachment is present; while some are missing, the
        // previously built list is returned, which starts empty.
        if (getAttachments().size() >= getTotalAttachments()) {
            collectInlineCids();
            filterVisibleAttachments();
        }
        return visibleAttachments;
    }

    public void setInlineCids(final List<String> inlineCids) {
        this.inlineCids = inlineCids;
    }

    private void filterVisibleAttachments() {
        if (!attachmentsComplete) {
            visibleAttachments.clear();
            // An attachment stays visible if it has no content id, or if its id, alone or followed
            // by its message id, is absent from inlineCids.
            for (MessageAttachmentValue att : getAttachments()) {
                // attachments referenced inline by the body are not listed separately
                if (att.mContentId == null
                        || att.mContentId.isEmpty()
                        || !(inlineCids.contains(att.mContentId)
                                || inlineCids.contains(att.mContentId+att.mMessageId))) {
                    visibleAttachments.add(att);
                }
            }
            // Completion needs both a scanned body and a full attachment list; otherwise the list
            // is rebuilt on each call.
            if (inlineScanned && getAttachments().size() >= getTotalAttachments()) {
                // stop re-checking
                attachmentsComplete = true;
            }
        }
    }

    public List<String> collectInlineCids() {
        // A scanned body's result is reused; the attachment fallback below leaves inlineScanned
        // false and so is rebuilt on every call.
        if (inlineScanned) {
            // already done
            return inlineCids;
        }
        // reset list
        inlineCids = new ArrayList<>();

        // dig through body, collect any inline cids
        inlineScanned = !hasNoBody();
        if (inlineScanned) {
            String html = getDisplayHtml();
            Matcher m = IMG_CID_PATTERN.matcher(html);
            while (m.find()) {
                // unescape the cid and drop the "?msgid=" marker
                String cid = Html.fromHtml(m.group(1)).toString().replaceAll("\\?msgid=", "");
                inlineCids.add(cid);
            }
        } else {
            // Without a body, each attachment's content id is added in both forms, so
            // filterVisibleAttachments then hides every attachment with a non-empty content id.
            for (MessageAttachmentValue att : getAttachments()) {
                if (att.mContentId != null) {
                    inlineCids.add(att.mContentId);
                    inlineCids.add(att.mContentId+att.mMessageId);
                }
            }
        }
        return inlineCids;
    }
}
