/*
 * Loads a message body from one of two sources: clear-signed messages go through the ordinary
 * MessageBodyValue loader, while others are read directly from the message body table by message
 * id.
 */
package app.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageBodyValue;

import app.provider2.MessageBodyContract;
import message.signature.MessageSignatures;
import provider.AttachmentContract2;

/**
 * Loads the body of a secure message.
 */
@SuppressLint("ParcelCreator")
public class SecureMessageBodyValue extends MessageBodyValue {

    public static MessageBodyValue loadByMessageId(Context context, long messageId) {

        MessageBodyValue messageBodyValue = null;
        if (MessageSignatures.isClearSigned(context, messageId)) {
            messageBodyValue = MessageBodyValue.loadByMessageId(context, messageId);
        } else {

            // The cursor is closed by try-with-resources after fromCursor returns; a null cursor
            // leaves the result null.
            try (Cursor cursor = context.getContentResolver().query(MessageBodyContract.CONTENT_URI,
                    AttachmentContract2.BodyProjection.PROJECTION, "message_id=?",
                    new String[]{Long.toString(messageId)}, null)) {
                if (cursor != null) {
                    messageBodyValue = MessageBodyValue.fromCursor(cursor);
                }
            }
        }

        return messageBodyValue;
    }
}
