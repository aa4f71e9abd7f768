package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageValue;

import java.util.Collections;
import java.util.List;

import app.data.UriBuilders;
import app.provider2.MessageAttachmentContract;
import message.signature.MessageSignatures;
import provider.AttachmentContract2;

/**
 * Lists the attachments of a secure message so that they can be viewed as regular attachments.
 * <p>
 * For a clear-signed message the signature attachment is left out. Otherwise the stored
 * attachments are read and the message behind them gets its state flags updated.
 */
@SuppressLint("ParcelCreator")
public class SecureAttachmentValue extends MessageAttachmentValue {


    public static List<MessageAttachmentValue> listByMessageId(Context context, long messageId) {
        List<MessageAttachmentValue> listMessageAttachmentValues = Collections.emptyList();
        // Clear-signed messages use the standard attachment list with the signature file removed.
        if (MessageSignatures.isClearSigned(context, messageId)) {
            listMessageAttachmentValues = MessageAttachmentValue.listByMessageId(context, messageId);
            for (MessageAttachmentValue messageAttachmentValue : listMessageAttachmentValues) {
                // Drop the first signature attachment (P7S or PGP).
                if (MessageSignatures.isP7sFileName(messageAttachmentValue.name)
                        || MessageSignatures.isPgpSignatureAttachment(messageAttachmentValue)) {
                    // The loop breaks right after remove, so the iterator of the modified list is
                    // never advanced. Only the first matching attachment is removed.
                    listMessageAttachmentValues.remove(messageAttachmentValue);
                    break;
                }
            }
        } else {
            // Other messages are read from MessageAttachmentContract with sync columns. A null
            // cursor returns the immutable empty list.
            try (Cursor cursor = context.getContentResolver().query(MessageAttachmentContract.CONTENT_URI,
                    MessageAttachmentContract.PROJECTION_WITH_SYNC, "message_id=?",
                    new String[]{Long.toString(messageId)}, null)) {
                if (cursor != null) {
                    listMessageAttachmentValues = MessageAttachmentValue.readAllFromCursor(cursor);

                    if (!listMessageAttachmentValues.isEmpty()) {
                        // Runs only when at least one attachment was read.
                        deleteMessage(context, messageId);
                    }
                }
            }
        }

        return listMessageAttachmentValues;
    }

    /**
     * No row is removed here. The message row's state flags are updated through the sync-adapter
     * URI with the arguments 65536 and 0.
     */
    private static void deleteMessage(Context context, long encryptedMessageId) {
        Uri uri = UriBuilders.withSyncAdapterFlag(AttachmentContract2.MessageUris.CONTENT_URI, true);
        MessageValue.updateStateFlags(context, uri, 65536L, 0L,
                "_id = " + Long.toString(encryptedMessageId), null);
    }
}
