/*
 * Classifies messages as signed, encrypted or clear-signed from a state bit field and a message
 * type read through the content resolver. isClearSigned combines the pieces. It reads the state
 * from the message row and requires the signed bit set and the encrypted bit clear. It then looks
 * up the message type in the received messages table, then the encode info table, and falls back
 * to searching for a PKCS#7 signature attachment when neither has a row. The other static helpers
 * test state bits, attachment MIME types or file names without any query.
 */
package message.signature;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.garrobex.message.service.MessageAttachmentValue;

import java.util.Locale;

import provider.AttachmentContract2;

import app.provider2.EncodeInfoContract;
import app.provider2.ReceivedMessagesContract;
import app.provider2.SmimeType;

public final class MessageSignatures {

    /**
     * Returns 0 when there is no cursor or no row, which clears every flag bit, so isClearSigned
     * reports false.
     */
    private static long queryMessageState(Context context, long messageId) {
        String[] projection = new String[]{
            "state"
        };
    
        try (Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(
            AttachmentContract2.MessageUris.CONTENT_URI, messageId),
            projection,
            null,
            null,
            null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }
            return 0;
        }
    }
    
    /**
     * Returns the first row's type from the received messages table, otherwise from the encode
     * info table, otherwise -1, the not-found marker isClearSigned checks.
     */
    public static int getMessageType(Context context, long messageId) {
        String[] projection = new String[]{
            "message_type"
        };
    
        String[] selectionArgs = new String[] {
            Long.toString(messageId)
        };
    
        // look in the received messages first
        ContentResolver resolver = context.getContentResolver(); 
        try (Cursor cursor = resolver.query(ReceivedMessagesContract.CONTENT_URI,
            projection,
            "message_id=?",
            selectionArgs,
            null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        }
    
        // then in the encode info
        try (Cursor cursor = resolver.query(EncodeInfoContract.CONTENT_URI,
                projection,
                "message_id=?",
                selectionArgs,
                null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            }
        }
    
        // found in neither
        return -1;
    }

    public static boolean isSignedOrEncrypted(long messageState) {
        final long signedOrEncrypted
            = 0x400000L
            | 0x800000L;
        // True when either bit is set; for example, state 0x400000 or 0xC00000 gives true and 0
        // gives false.
        return (messageState & signedOrEncrypted) != 0L;
    }
    
    public static boolean isSignedFlag(long messageState) {
        return (messageState
            & 0x400000L) != 0L;
    }
    
    public static boolean isEncrypted(long messageState) {
        return (messageState
            & 0x800000L) != 0L;
    }
    
    public static boolean isClearSigned(Context context, long messageId) {
        long messageState = queryMessageState(context, messageId);
        // Only messages with the signed bit set and the encrypted bit clear can be clear-signed.
        if (isSignedFlag(messageState) == false || isEncrypted(messageState)) {
            return false;
        }
    
        int messageType = getMessageType(context, messageId);
        if (messageType == -1) {
            // Without a recorded type, any attachment with the PKCS#7 signature MIME type is
            // enough.
            return hasPkcs7Attachment(context, messageId);
        } else {
            return messageType == SmimeType.SMIME_CLEAR_SIGNED.getCode()
                || messageType == SmimeType.PGP_CLEAR_SIGNED.getCode();
        }
    }

    private static boolean hasPkcs7Attachment(Context context, long messageId) {
        final String[] projection = new String[] {
            "_id"
        };
    
        final String[] selectionArgs = new String[] {
            Long.toString(messageId),
            "application/pkcs7-signature"
        };
    
        final String selection = "message_id=? AND mime_type=?";
        
        try (Cursor cursor = context.getContentResolver().query(
            AttachmentContract2.AttachmentColumns.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            null)) {
            // Only the row count matters; the projected id is never read.
            if ((cursor != null) && (cursor.getCount() != 0)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPgpSignatureAttachment(MessageAttachmentValue attachment) {
        return "application/pgp-signature".equals(attachment.mimeType);
    }
 
    public static boolean isP7sFileName(String fileName) {
        // Locale.US keeps lower-casing independent of the device locale, so a name like NAME.P7S
        // also matches.
        return fileName != null && fileName.toLowerCase(Locale.US).endsWith(".p7s");
    }
}
