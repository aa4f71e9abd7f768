/*
 * Stand-in for the companion's messaging service (com.garrobex.message.service.MessagingService,
 * the binder that app/attachment/MessagingService talks to): creates, updates, sends and saves
 * drafts of messages (with their bodies, attachments and contacts) in the stand-in's message
 * store, marks them read or unread, deletes them or their attachments, and loads a message with
 * its bodies and attachments. The calls follow the proxy's transaction codes and parcel order;
 * the message values are the app's own classes, reached by name because they join the build in
 * another part.
 */
package stubs.companion;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import provider.AttachmentContract2;

public class MessagingBinder extends Binder {
    static final String DESCRIPTOR = "com.garrobex.message.service.IMessagingService";
    private static final String VALUES = "com.garrobex.message.service.";
    private static final Uri MESSAGES = AttachmentContract2.MessageUris.CONTENT_URI;
    private static final Uri BODIES = AttachmentContract2.BodyProjection.CONTENT_URI;
    private static final Uri ATTACHMENTS = AttachmentContract2.AttachmentColumns.CONTENT_URI;
    private static final Uri CONTACTS = AttachmentContract2.MessageContact.CONTENT_URI;

    private final Context context;

    MessagingBinder(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        try {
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
                    ContentValues values = new ContentValues();
                    values.put("state", "(state & ~" + (read ? 0x80L : 0x40L) + ") | " + (read ? 0x40L : 0x80L));
                    context.getContentResolver().update(message, values, null, null);
                    reply.writeNoException();
                    break;
                case 11: // deleteMessage(profile, messageId, remoteId)
                    data.readLong();
                    Uri gone = row(data.readString());
                    deleteParts(ContentUris.parseId(gone), true);
                    context.getContentResolver().delete(gone, null, null);
                    reply.writeNoException();
                    break;
                case 17: // deleteAttachments(profile, messageId)
                    data.readLong();
                    deleteParts(ContentUris.parseId(row(data.readString())), false);
                    reply.writeNoException();
                    break;
                case 26: // getMessage(messageId)
                    Object value = loadMessage(row(data.readString()));
                    reply.writeNoException();
                    reply.writeInt(value != null ? 1 : 0);
                    if (value != null) {
                        ((Parcelable) value).writeToParcel(reply, 0);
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
        } catch (ReflectiveOperationException e) {
            reply.writeException(new IllegalStateException(e));
        }
        return true;
    }

    /** A message id as the app passes it: the row's id or its URI. */
    private static Uri row(String messageId) {
        return messageId.matches("\\d+") ? ContentUris.withAppendedId(MESSAGES, Long.parseLong(messageId)) : Uri.parse(messageId);
    }

    private static Object readMessage(Parcel data) throws ReflectiveOperationException {
        if (data.readInt() == 0) {
            return null;
        }
        Parcelable.Creator<?> creator = (Parcelable.Creator<?>) Class.forName(VALUES + "MessageValue").getField("CREATOR").get(null);
        return creator.createFromParcel(data);
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }

    private static ContentValues values(Object value) throws ReflectiveOperationException {
        return (ContentValues) value.getClass().getMethod("toContentValues", boolean.class).invoke(value, true);
    }

    /** Writes the message and its parts; one that has an id replaces its earlier copy. */
    private String store(Object message, String folder) throws ReflectiveOperationException {
        if (message == null) {
            return null;
        }
        ContentValues values = values(message);
        if (folder != null && folder.matches("-?\\d+")) {
            values.put("folder_id", Long.parseLong(folder));
        }
        long id = (Long) message.getClass().getField("id").get(message);
        Uri row;
        if (id > 0 && context.getContentResolver().update(ContentUris.withAppendedId(MESSAGES, id), values, null, null) > 0) {
            row = ContentUris.withAppendedId(MESSAGES, id);
            deleteParts(id, true);
        } else {
            row = context.getContentResolver().insert(MESSAGES, values);
            id = ContentUris.parseId(row);
        }
        insertParts(BODIES, (List<?>) call(message, "getBodies"), id);
        insertParts(ATTACHMENTS, (List<?>) call(message, "getAttachments"), id);
        insertParts(CONTACTS, (List<?>) call(message, "getContacts"), id);
        return row.toString();
    }

    private void insertParts(Uri table, List<?> parts, long messageId) throws ReflectiveOperationException {
        for (Object part : parts) {
            ContentValues values = values(part);
            values.put("message_id", messageId);
            context.getContentResolver().insert(table, values);
        }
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
    private Object loadMessage(Uri row) throws ReflectiveOperationException {
        try (Cursor c = context.getContentResolver().query(row, AttachmentContract2.MessageUris.PROJECTION, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Object message = Class.forName(VALUES + "MessageValue").getConstructor(Cursor.class).newInstance(c);
            for (String reload : new String[]{"reloadBody", "reloadAttachments", "reloadContacts"}) {
                message.getClass().getMethod(reload, Context.class).invoke(message, context);
            }
            return message;
        }
    }
}
