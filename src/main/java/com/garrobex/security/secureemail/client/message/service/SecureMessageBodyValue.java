/*
 * Loads a message body either from the standard message tables or, when
 * SecureEmailCheck.useStandardTables returns false, from the secure body table by message_id. Sync
 * columns are dropped from the body's ContentValues.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.security.secureemail.client.provider.SecureMessageTables;
import com.garrobex.security.secureemail.client.provider.util.SecureEmailCheck;

/**
 * SecureMessageBody object.
 *
 */
public class SecureMessageBodyValue extends MessageBodyValue {

    public static MessageBodyValue loadBody(final Context context,
            final long messageId) {

        // Stays null when the secure-table query yields a null cursor.
        MessageBodyValue body = null;
        if (SecureEmailCheck.useStandardTables(context, messageId)) {
            // load body from the regular message tables
            body = MessageBodyValue.loadBody(context, messageId);
        } else {
            final Cursor c = context.getContentResolver().query(
                    SecureMessageTables.BodyTable.CONTENT_URI,
                    SecureMessageTables.BodyTable.PROJECTION,
                    "message_id=?",
                    new String[] { Long.toString(messageId) }, null);
            if (c != null) {
                try {
                    // fromCursor is not declared in this class, so it comes from MessageBodyValue;
                    // the cursor is closed in finally even if it throws.
                    body = fromCursor(c);
                } finally {
                    c.close();
                }
            }
        }
        return body;

    }

    @Override
    public ContentValues toContentValuesWithoutSync(boolean saveKey) {
        // Only sync1 through sync5 are removed; unlike SecureMessageAttachmentValue, remote_id is
        // not removed here.
        final ContentValues cv = super.toContentValuesWithoutSync(saveKey);
        // Ensure the synchronization columns are not included in the content
        // values.
        cv.remove("sync1");
        cv.remove("sync2");
        cv.remove("sync3");
        cv.remove("sync4");
        cv.remove("sync5");
        return cv;
    }
}
