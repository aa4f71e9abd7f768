/*
 * Stand-in for the companion's messaging service (com.garrobex.message.service.MessagingService,
 * the binder that app/attachment/MessagingService talks to): creates, updates, sends and saves
 * drafts of messages (with their bodies, attachments and contacts) in the stand-in's message
 * store, marks them read or unread (sending the read receipt a message asks for), sets the flags
 * of a message or attachment row, deletes them or their attachments, and loads a message with its
 * bodies and attachments (or an .eml file, converted). The calls follow the transaction codes
 * and parcel order of the proxy in app/attachment/MessagingService.
 */
package stubs.companion;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import provider.AttachmentContract2;

public class MessagingBinder extends Binder {
    static final String DESCRIPTOR = "com.garrobex.message.service.IMessagingService";
    private static final Uri MESSAGES = AttachmentContract2.MessageUris.CONTENT_URI;
    private static final Uri BODIES = AttachmentContract2.BodyProjection.CONTENT_URI;
    private static final Uri ATTACHMENTS = AttachmentContract2.AttachmentColumns.CONTENT_URI;
    private static final Uri CONTACTS = AttachmentContract2.MessageContact.CONTENT_URI;
    private static final Uri CONVERTED_BODIES = Uri.parse("content://com.garrobex.message.provider/convertedbody");
    private static final Uri RECEIPTS = Uri.parse("content://com.garrobex.message.provider/readreceipt");
    private static final long RECEIPT_REQUESTED = 1L << 54;

    private final Context context;

    MessagingBinder(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 2: // createMessage(profile, message)
            case 3: // updateMessage(profile, message)
                data.readLong();
                String stored = store(readMessage(data), null);
                reply.writeNoException();
                reply.writeString(stored);
                break;
            case 4: // sendMessage(profile, folderId, message)
            case 5: // saveDraft(profile, folderId, message)
                data.readLong();
                String folder = data.readString();
                String saved = store(readMessage(data), folder);
                reply.writeNoException();
                reply.writeString(saved);
                break;
            case 8: // setMessageRead(profile, messageId, read)
                data.readLong();
                Uri message = row(data.readString());
                boolean read = data.readInt() != 0;
                if (read) {
                    sendReadReceipt(message);
                }
                // read (0x40) and unread (0x80) exclude each other
                MessageValue.updateStateFlags(context, message, read ? 0x40L : 0x80L, read ? 0x80L : 0x40L, null, null);
                reply.writeNoException();
                break;
            case 11: // deleteMessage(profile, messageId, remoteId)
                data.readLong();
                Uri gone = row(data.readString());
                deleteParts(ContentUris.parseId(gone), true);
                context.getContentResolver().delete(gone, null, null);
                reply.writeNoException();
                break;
            case 13: // updateFlags(profile, itemUri, flags): the flags of the row it names
                data.readLong();
                Uri item = row(data.readString());
                ContentValues changed = new ContentValues();
                changed.put("flags", data.readInt());
                context.getContentResolver().update(item, changed, null, null);
                reply.writeNoException();
                break;
            case 17: // deleteAttachments(profile, messageId)
                data.readLong();
                deleteParts(ContentUris.parseId(row(data.readString())), false);
                reply.writeNoException();
                break;
            case 26: // getMessage(messageId): a message of the store, or an RFC 822 file (.eml) it imports
                Uri asked = row(data.readString());
                MessageValue value = ContentResolver.SCHEME_CONTENT.equals(asked.getScheme())
                        && !"com.garrobex.attachment.provider".equals(asked.getAuthority())
                        ? loadMessage(asked) : convertMessage(asked);
                reply.writeNoException();
                reply.writeInt(value != null ? 1 : 0);
                if (value != null) {
                    value.writeToParcel(reply, 0);
                }
                break;
            case 29: // isSyncing(accountId): the stand-in has no server to sync with
                data.readLong();
                reply.writeNoException();
                reply.writeInt(0);
                break;
            default:
                reply.writeException(new UnsupportedOperationException("messaging stand-in: call " + code));
                return true;
        }
        reply.writeInt(0); // no ServiceResult follows
        return true;
    }

    /**
     * A message whose sender still asks for a read receipt (state bit 54) gets it when read: the
     * stand-in keeps the receipt sent in its "readreceipt" table and clears the request.
     */
    private void sendReadReceipt(Uri message) {
        try (Cursor c = context.getContentResolver().query(message, new String[]{"state", "sender_address"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || (c.getLong(0) & RECEIPT_REQUESTED) == 0) {
                return;
            }
            ContentValues receipt = new ContentValues();
            receipt.put("message_uri", message.toString());
            receipt.put("recipient", c.getString(1));
            context.getContentResolver().insert(RECEIPTS, receipt);
        }
        MessageValue.updateStateFlags(context, message, 0, RECEIPT_REQUESTED, null, null);
    }

    /**
     * An RFC 822 file (a single text part) converted to a message, as the companion converts one it
     * is shown (not stored: no id): its From, To, Subject and Date headers and its body (HTML or
     * plain), kept as the stand-in keeps bodies (a row whose text is the body file).
     */
    private MessageValue convertMessage(Uri file) {
        String text;
        try (java.io.InputStream in = context.getContentResolver().openInputStream(file)) {
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replace("\r\n", "\n");
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
        int end = text.indexOf("\n\n");
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        for (String line : (end < 0 ? text : text.substring(0, end)).replaceAll("\n[ \t]+", " ").split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        MessageValue message = new MessageValue();
        java.util.regex.Matcher from = java.util.regex.Pattern.compile("\"?([^\"<]*?)\"?\\s*<([^>]+)>")
                .matcher(headers.getOrDefault("from", ""));
        boolean named = from.find();
        message.sender = named ? from.group(1) : headers.get("from");
        message.senderAddress = named ? from.group(2) : headers.get("from");
        message.subject = headers.getOrDefault("subject", "");
        try {
            message.timestamp = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                    .parse(headers.getOrDefault("date", "")).getTime();
        } catch (java.text.ParseException e) {
            message.timestamp = 0L;
        }
        message.setStateBits(0x40L);
        ContentValues row = new ContentValues();
        row.put("text", end < 0 ? "" : text.substring(end + 2));
        MessageBodyValue body = new MessageBodyValue();
        body.bodyType = headers.getOrDefault("content-type", "text/plain").startsWith("text/html") ? 0 : 1;
        body.bodyUri = context.getContentResolver().insert(CONVERTED_BODIES, row).toString();
        message.addBody(body);
        return message;
    }

    /** A message id as the app passes it: the row's id or its URI. */
    private static Uri row(String messageId) {
        return messageId.matches("\\d+") ? ContentUris.withAppendedId(MESSAGES, Long.parseLong(messageId)) : Uri.parse(messageId);
    }

    private static MessageValue readMessage(Parcel data) {
        return data.readInt() != 0 ? MessageValue.CREATOR.createFromParcel(data) : null;
    }

    /** Writes the message and its parts; one that has an id replaces its earlier copy. */
    private String store(MessageValue message, String folder) {
        if (message == null) {
            return null;
        }
        ContentValues values = message.toContentValues(true);
        if (folder != null && folder.matches("-?\\d+")) {
            values.put("folder_id", Long.parseLong(folder));
        }
        long id = message.id;
        Uri row;
        if (id > 0 && context.getContentResolver().update(ContentUris.withAppendedId(MESSAGES, id), values, null, null) > 0) {
            row = ContentUris.withAppendedId(MESSAGES, id);
            deleteParts(id, true);
        } else {
            row = context.getContentResolver().insert(MESSAGES, values);
            id = ContentUris.parseId(row);
        }
        for (MessageBodyValue body : message.getBodies()) {
            insertPart(BODIES, body.toContentValues(true), id);
        }
        for (MessageAttachmentValue attachment : message.getAttachments()) {
            insertPart(ATTACHMENTS, attachment.toContentValues(true), id);
        }
        for (MessageContactValue contact : message.getContacts()) {
            insertPart(CONTACTS, contact.toContentValues(true), id);
        }
        return row.toString();
    }

    private void insertPart(Uri table, ContentValues values, long messageId) {
        values.put("message_id", messageId);
        context.getContentResolver().insert(table, values);
    }

    private void deleteParts(long messageId, boolean all) {
        String[] args = {String.valueOf(messageId)};
        context.getContentResolver().delete(ATTACHMENTS, "message_id = ?", args);
        if (all) {
            context.getContentResolver().delete(BODIES, "message_id = ?", args);
            context.getContentResolver().delete(CONTACTS, "message_id = ?", args);
        }
    }

    /** The message with its bodies, attachments and contacts, read by the app's own loaders. */
    private MessageValue loadMessage(Uri row) {
        try (Cursor c = context.getContentResolver().query(row, AttachmentContract2.MessageUris.PROJECTION, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            MessageValue message = new MessageValue(c);
            message.reloadBody(context);
            message.reloadAttachments(context);
            message.reloadContacts(context);
            return message;
        }
    }
}
