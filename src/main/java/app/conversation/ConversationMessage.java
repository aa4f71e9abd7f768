/*
 * A message row read from a cursor, extended with state used by the conversation view. This
 * includes the filtered list of attachments shown to the user, image-blocking and linkify flags,
 * and a body loaded from its URI. reloadBody fills one of two transient strings. getBody and
 * hasImages read those strings back. getShownAttachments rebuilds the filtered list once every
 * attachment counted for the message has been loaded. Equality and hashing depend only on
 * entityUri.
 */
package app.conversation;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import app.compose.MessageBodyReader;
import app.cursor.CursorCreator;
import app.log.LogTag;

import com.garrobex.attachmentviews.ui.attachment.AttachmentUtils;
import com.garrobex.emailviews.ui.MessageItem;
import com.garrobex.emailviews.ui.ReceiptCounts;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import provider.AttachmentContract2;

public class ConversationMessage extends MessageValue implements MessageItem {
	public static final CursorCreator<ConversationMessage> CREATOR = new CursorCreator<ConversationMessage>() {
		@Override
		public ConversationMessage create(Cursor c) {
			return new ConversationMessage(c);
		}

		@Override
		public String toString() {
			return "ConversationMessage CursorCreator";
		}
	};
	private static final String placeholder = LogTag.getTag();
	/**
	 * Flags 10 combine CASE_INSENSITIVE (2) and MULTILINE (8), so "<IMG SRC=" also matches.
	 */
	private static final Pattern imgTagPattern = Pattern.compile("<img\\s+[^>]*src=", 10);
	public boolean attachmentsSet;
	public boolean contactsSet;
	public boolean imagesBlocked;
	public boolean unread;
	private transient ConversationMessageCursor.ConversationSource conversationSource;
	private boolean bodyPending;
	private boolean attachmentsCached = false;
	/**
	 * getShownAttachments returns this list directly. Copy-on-write lets callers keep iterating while
	 * a rebuild clears and refills it.
	 */
	private List<MessageAttachmentValue> shownAttachments = new CopyOnWriteArrayList();
	public ReceiptCounts receiptCounts = null;
	/** The body has been linkified, or a linkify of it is under way (conversation view). */
	public boolean linkified;
	public boolean linkifyPending;
	private boolean usesSnippetBody = false;

	protected ConversationMessage(Cursor c) {
		super(c);
	}

	/**
	 * Refilters the raw attachments into shownAttachments. This does nothing once the cache is marked
	 * valid.
	 */
	private void rebuildAttachments() {
		// For example, take an image attachment with flag 2048 and non-empty syncData2 in a
		// message whose single body is not type 0. showToUser is forced to false, so the
		// attachment is added to the shown list. With a type 0 body instead, the same attachment
		// is skipped.
		if (!this.attachmentsCached) {
			this.shownAttachments.clear();
			List<MessageAttachmentValue> rawAttachments = this.getAttachments();
			List<MessageBodyValue> rawBodies = this.getBodies();
			boolean hasPlainTextBody = false;
			// Body types are scanned only when attachments exist; with none the loop below adds
			// nothing anyway.
			if (rawAttachments.size() > 0) {
				Iterator bodyIterator = rawBodies.iterator();

				while (bodyIterator.hasNext()) {
					MessageBodyValue body = (MessageBodyValue) bodyIterator.next();
					if (body.bodyType == 0) {
						hasPlainTextBody = true;
					}
				}
			}

			Iterator attachmentIterator = rawAttachments.iterator();

			while (attachmentIterator.hasNext()) {
				MessageAttachmentValue attachment = (MessageAttachmentValue) attachmentIterator.next();
				// flag 2048 only hides an attachment when there is no body or a plain-text body
				boolean showToUser = attachment.hasFlag(2048);
				if (rawBodies.size() > 0 && !hasPlainTextBody) {
					showToUser = false;
				}

				if (showToUser && AttachmentUtils.isDisplayable(attachment.mimeType, true) && !TextUtils.isEmpty(attachment.syncData2)) {
					continue;
				}

				this.shownAttachments.add(attachment);
			}

			// The result is marked cached only while a body is still pending and every counted
			// attachment has loaded.
			if (this.bodyPending && this.getAttachments().size() >= this.getAttachmentCount()) {
				this.attachmentsCached = true;
			}

		}
	}

	public int getStatusFlagCount() {
		// Returns a hash of id and state, not a count; getStateFlagCount computes the same value.
		return Objects.hashCode(id, getState());
	}

	public ConversationValue getConversation() {
		return conversationSource != null ? conversationSource.getConversation() : null;
	}

	public List<MessageAttachmentValue> getShownAttachments() {
		// While fewer attachments are loaded than attachmentCount says, no rebuild happens and the
		// list from the last build is returned, which may be empty.
		if (this.getAttachments().size() >= this.getAttachmentCount()) {
			this.rebuildAttachments();
		}

		return this.shownAttachments;
	}

	public int getShownAttachmentCount() {
		return this.getShownAttachments().size();
	}

	public int getStateFlagCount() {
		return Objects.hashCode(id, this.getState());
	}

	public boolean hasNonInlineAttachments() {
		// True only when bit 0x10000 of the state is set.
		return (this.getState() & 65536L) == 65536L;
	}

	public boolean usesSnippetBodyFlag() {
		return this.usesSnippetBody;
	}

	public boolean isRfc822Message() {
		return TextUtils.equals("message/rfc822", mimeType) || TextUtils.equals("application/msg", mimeType);
	}

	public void allowImagesForSender(AsyncQueryHandler queryHandler, String address) {
		// The local flag changes at once, while the sender row is updated asynchronously with
		// download_images set to 1.
		this.downloadImages = true;
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("download_images", Integer.valueOf(1));
		queryHandler.startUpdate(0, null, AttachmentContract2.Senders.uri, values, null, null);
	}

	protected void bindContext(Context context) {
		super.reloadBody(context);
	}

	public void setConversation(ConversationMessageCursor.ConversationSource source) {
		conversationSource = source;
	}

	public void replaceAttachments(List<MessageAttachmentValue> attachments) {
		// A null or empty list is ignored, so the existing attachments stay in place.
		if (attachments != null && attachments.size() != 0) {
			if (this.attachments == null) {
				this.attachments = new ArrayList();
			}

			// The cache flag is cleared first; otherwise the rebuildAttachments call below would
			// return without refiltering.
			this.attachmentsCached = false;
			this.clearAttachments();
			this.attachments.addAll(attachments);
			attachmentCount = attachments.size();
			this.updateAttachmentCount();
			this.rebuildAttachments();
			this.attachmentsSet = true;
		}
	}

	public void replaceContacts(List<MessageContactValue> contacts) {
		if (contacts != null) {
			this.clearContacts();
			super.addContacts(contacts);
			this.contactsSet = true;
		}
	}

	public boolean needsImageDownload() {
		return !downloadImages && hasImages();
	}

	@Override
	public String getBody() {
		// transientString2 is preferred. If only transientString1 is set, it is converted to HTML
		// and the snippet flag is raised as a side effect. With neither, the result is an empty
		// string.
		String result = "";
		if (!TextUtils.isEmpty(transientString2)) {
			result = transientString2;
		} else if (!TextUtils.isEmpty(transientString1)) {
			result = Html.toHtml(new SpannableString(transientString1));
			usesSnippetBody = true;
		}

		return result;
	}

	@Override
	public boolean hasImages() {
		String body = transientString2;
		// If no body string is loaded yet, the first body's data text is searched instead.
		if (body == null) {
			List bodies = getBodies();
			if (bodies != null && bodies.size() > 0) {
				MessageBodyValue bodyValue = (MessageBodyValue) bodies.get(0);
				body = bodyValue.getDataText();
			}
		}

		return !TextUtils.isEmpty(body) && imgTagPattern.matcher(body).find();
	}

	@Override
	public boolean equals(Object o) {
		// Two messages that both have a null entityUri count as equal, consistent with hashCode
		// returning 0 for them.
		return this == o || o != null && o instanceof ConversationMessage && Objects.equal(entityUri, ((ConversationMessage) o).entityUri);
	}

	@Override
	public void reloadBody(Context context) {
		this.bindContext(context);
		List bodies = this.getBodies();
		if (!bodies.isEmpty()) {
			MessageBodyValue body = (MessageBodyValue) bodies.get(0);
			// A type 0 body is stored in transientString2. Any other type is stored in
			// transientString1 and marked as a snippet body, so getBody later converts it to HTML.
			if (body.bodyType == 0) {
				transientString2 = MessageBodyReader.readBodyText(body.bodyUri, context);
			} else {
				transientString1 = MessageBodyReader.readBodyText(body.bodyUri, context);
				usesSnippetBody = true;
			}

			this.setBody(body);
		}
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return entityUri == null ? 0 : entityUri.hashCode();
	}

	@Override
	public void setBody(MessageBodyValue body) {
		// A null body is ignored and leaves bodyPending unchanged.
		if (body != null) {
			super.setBody(body);
			bodyPending = false;
		}
	}

	public ConversationMessage() {
	}
}
