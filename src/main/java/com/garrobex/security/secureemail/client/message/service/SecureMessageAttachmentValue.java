/*
 * Loads a message's attachments from one of two places, chosen per message by
 * SecureEmailCheck.useStandardTables: the standard message tables, minus the S/MIME signature
 * file, or the secure attachment table queried by message_id. When an attachment is turned into
 * ContentValues, its remote id and sync columns are dropped.
 */
package com.garrobex.security.secureemail.client.message.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.security.secureemail.client.provider.SecureMessageTables;
import com.garrobex.security.secureemail.client.provider.util.SecureEmailCheck;

import java.util.Collections;
import java.util.List;

/**
 * SecureMessageAttachment object.
 *
 */
public class SecureMessageAttachmentValue extends MessageAttachmentValue {

    public static List<MessageAttachmentValue> loadAttachments(
            final Context context, final long messageId) {

        // Returned as is when the secure-table query yields a null cursor.
        List<MessageAttachmentValue> attList = Collections.emptyList();

        if (SecureEmailCheck.useStandardTables(context, messageId)) {
            // load attachments from the regular message tables, without the signature part
            attList = MessageAttachmentValue.loadAttachments(context, messageId);
            for (final MessageAttachmentValue att : attList) {
                // Only the first attachment named smime.p7s, matched ignoring case, is removed;
                // breaking right after the removal stops the loop from advancing its iterator over
                // the changed list.
                if ("smime.p7s".equalsIgnoreCase(att.fileName)) {
                    attList.remove(att);
                    break;
                }
            }
        } else {
            final Cursor c = context.getContentResolver().query(
                    SecureMessageTables.AttachmentTable.CONTENT_URI,
                    SecureMessageTables.AttachmentTable.PROJECTION,
                    "message_id=?",
                    new String[] { Long.toString(messageId) }, null);
            if (c != null) {
                // The cursor is closed in finally even if building the list throws.
                try {
                    attList = MessageAttachmentValue.listFromCursor(c);
                } finally {
                    c.close();
                }
            }
        }

        return attList;
    }

    @Override
    public ContentValues toContentValuesWithoutSync(boolean saveKey) {
        // Drops remote_id and the five sync columns from the parent's values; removing a key that
        // is absent leaves the values unchanged.
        final ContentValues cv = super.toContentValuesWithoutSync(saveKey);
        // Ensure the remote id and synchronization columns are not included
        // in the content values.
        cv.remove("remote_id");
        cv.remove("sync1");
        cv.remove("sync2");
        cv.remove("sync3");
        cv.remove("sync4");
        cv.remove("sync5");
        return cv;
    }
}
