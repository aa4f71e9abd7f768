/*
 * A conversation message whose body and attachments are read from the secure store. It is built
 * either from a cursor row through CURSOR_CREATOR or from a MessageValue through fromMessageValue.
 * In both cases bindContext and loadAttachments later look up the stored body and attachments by
 * the message id.
 */
package app.viewmodel;

import android.content.Context;
import android.database.Cursor;

import app.conversation.ConversationMessage;
import app.cursor.CursorCreator;
import app.security.SecureAttachmentValue;
import app.security.SecureMessageBodyValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;

import java.util.List;

public final class SecureConversationMessage extends ConversationMessage {

    /**
     * Factory handed to cursor-based loaders so that each row becomes a SecureConversationMessage;
     * toString only names the creator.
     */
    public static final CursorCreator<ConversationMessage> CURSOR_CREATOR = new CursorCreator<ConversationMessage>() {
        @Override
        public SecureConversationMessage create(Cursor cursor) {
            return new SecureConversationMessage(cursor);
        }

        @Override
        public String toString() {
            return "SecureConversationMessage CursorCreator";
        }
    };

    /**
     * Copies header fields only. The body and attachments are loaded later, in bindContext and
     * loadAttachments, using the copied id.
     */
    public static SecureConversationMessage fromMessageValue(MessageValue messageValue) {
        SecureConversationMessage secureConversationMessage = new SecureConversationMessage();
        secureConversationMessage.id = messageValue.id;
        secureConversationMessage.accountId = messageValue.accountId;
        secureConversationMessage.setStateBits(messageValue.getState());
        secureConversationMessage.replaceContacts(messageValue.getContacts());
        secureConversationMessage.replaceAttachments(messageValue.getAttachments());
        secureConversationMessage.subject = messageValue.subject;
        secureConversationMessage.sender = messageValue.sender;
        secureConversationMessage.senderAddress = messageValue.senderAddress;
        secureConversationMessage.timestamp = messageValue.timestamp;
        // Every message built this way gets this MIME type, whatever the source value holds.
        secureConversationMessage.mimeType = "message/rfc822";

        // Image downloading is switched on unconditionally for messages built from a MessageValue.
        secureConversationMessage.downloadImages = true;

        return secureConversationMessage;
    }

    @Override
    protected void bindContext(Context context) {
        // The body lookup is keyed on id, so id must already be set when this runs; both
        // construction paths set it before binding.
        MessageBodyValue textBody = SecureMessageBodyValue.loadByMessageId(context, id);
        if (textBody != null) {
            setBody(textBody);

            // The message is marked read only when a stored body was found; with no body, both the
            // body and the unread flag stay as they were.
            unread = false;
        }
    }

    @Override
    protected List<MessageAttachmentValue> loadAttachments(Context context) {
        return SecureAttachmentValue.listByMessageId(context, id);
    }

    private SecureConversationMessage(Cursor cursor) {
        super(cursor);
    }

    /**
     * Leaves every field at its default so that fromMessageValue can fill them in.
     */
    private SecureConversationMessage() {
    }
}
