/*
 * Stand-in for the companion's messaging service (com.garrobex.message.service.MessagingService,
 * the binder that app/attachment/MessagingService talks to): creates, updates, sends and saves
 * drafts of messages (with their bodies, attachments and contacts) in the stand-in's message
 * store, marks them read or unread (sending the read receipt a message asks for), sets the flags
 * of a message or attachment row (downloading an attachment asked for whose file its attachment
 * store holds), deletes them or their attachments, loads a message with its
 * bodies and attachments (or an .eml file, converted), and runs and ends a remote search over the
 * account's stored messages. The calls follow the transaction codes and parcel order of the
 * proxy in app/attachment/MessagingService.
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

import com.garrobex.emailviews.ui.EmailViewUtils;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.datagraph.DataGraphUris;
import provider.AttachmentContract;
import provider.AttachmentContract2;
import provider.FolderContract;
import provider.ItemContract;
import provider.SearchUris;

public class MessagingBinder extends Binder {
    static final String DESCRIPTOR = "com.garrobex.message.service.IMessagingService";
    private static final Uri MESSAGES = AttachmentContract2.MessageUris.CONTENT_URI;
    private static final Uri BODIES = AttachmentContract2.BodyProjection.CONTENT_URI;
    private static final Uri ATTACHMENTS = AttachmentContract2.AttachmentColumns.CONTENT_URI;
    private static final Uri CONTACTS = AttachmentContract2.MessageContact.CONTENT_URI;
    private static final Uri RECEIPTS = Uri.parse("content://com.garrobex.message.provider/readreceipt");
    private static final long RECEIPT_REQUESTED = 1L << 54;
    private static final Uri SEARCH_RESULTS = SearchUris.withSearchAuthority(ItemContract.Attachments.CONTENT_URI);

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
                String saved = sendOrSave(readMessage(data), folder, code == 5);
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
                download(item, changed.getAsInteger("flags"));
                reply.writeNoException();
                break;
            case 17: // deleteAttachments(profile, messageId)
                data.readLong();
                deleteParts(ContentUris.parseId(row(data.readString())), false);
                reply.writeNoException();
                break;
            case 16: // queryMessages(account, filter): a remote search, its results in the filter's folder
                long account = data.readLong();
                MessageFilter filter = data.readInt() != 0 ? MessageFilter.CREATOR.createFromParcel(data) : null;
                String results = search(account, filter);
                reply.writeNoException();
                reply.writeString(results);
                break;
            case 30: // endSearch(account, folderId): the search folder and its results go
                data.readLong();
                String searchFolder = data.readString();
                context.getContentResolver().delete(SEARCH_RESULTS, "folder_id = ?", new String[]{searchFolder});
                context.getContentResolver().delete(FolderContract.Folder.CONTENT_URI, "_id = ?", new String[]{searchFolder});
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
     * A download the user asks for (flag bit 2 on an attachment's row): where the companion's
     * attachment store holds the file ("ACCOUNT/NAME/RAW", the mail server's copy here), the row
     * becomes downloaded (state 3, the file's uri and size) and its change is announced on the row,
     * which the app's attachment observer watches; where it holds none, the request stays recorded.
     */
    private void download(Uri item, int flags) {
        if ((flags & 2) == 0 || !"messageattachment".equals(TableProvider.table(item))) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        Uri file;
        try (Cursor c = resolver.query(item, new String[]{"account_id", "name"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            file = AttachmentContract.ATTACHMENT_URI.buildUpon().appendPath(Long.toString(c.getLong(0)))
                    .appendPath(c.getString(1)).appendPath("RAW").build();
        }
        ContentValues done = new ContentValues();
        try (Cursor c = resolver.query(file, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            done.put("downloaded_size", c.getLong(0));
        }
        done.put("state", 3);
        done.put("uri", file.toString());
        resolver.update(item, done, null, null);
        resolver.notifyChange(ContentUris.withAppendedId(AttachmentContract2.MessageAttachmentColumns.NOTIFIER_CONTENT_URI,
                ContentUris.parseId(item)), null);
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
     * An RFC 822 file converted to a message, as the companion converts one it is shown (not
     * stored: no id): its From, Subject and Date headers, its From, To and Cc as its contacts, its
     * body (the HTML part, or the plain one where it has none, converted to HTML; a part given as an
     * attachment is no body), kept as the stand-in keeps bodies (a row whose text is the body file),
     * and each part given as an attachment as a downloaded attachment (with its content id) whose
     * uri reads its bytes (a TMP_ file of the attachment provider, as the viewer's copy of the
     * file). Jakarta Mail reads the file (headers, multiparts, charsets, transfer encodings).
     */
    private MessageValue convertMessage(Uri file) {
        MessageValue message = new MessageValue();
        String part;
        boolean html;
        try (java.io.InputStream in = context.getContentResolver().openInputStream(file)) {
            jakarta.mail.internet.MimeMessage mail = new jakarta.mail.internet.MimeMessage(
                    jakarta.mail.Session.getInstance(new java.util.Properties()), in);
            jakarta.mail.Address[] from = mail.getFrom();
            jakarta.mail.internet.InternetAddress sender = from != null && from.length > 0
                    && from[0] instanceof jakarta.mail.internet.InternetAddress ? (jakarta.mail.internet.InternetAddress) from[0] : null;
            message.senderAddress = sender != null ? sender.getAddress() : null;
            message.sender = sender != null && sender.getPersonal() != null ? sender.getPersonal() : message.senderAddress;
            message.subject = mail.getSubject() != null ? mail.getSubject() : "";
            message.timestamp = mail.getSentDate() != null ? mail.getSentDate().getTime() : 0L;
            // its contacts by field type: From 0, To 1, Cc 2 (as the viewer's print reads them)
            jakarta.mail.Address[][] fields = {from, mail.getRecipients(jakarta.mail.Message.RecipientType.TO),
                    mail.getRecipients(jakarta.mail.Message.RecipientType.CC)};
            for (int field = 0; field < fields.length; field++) {
                for (int i = 0; fields[field] != null && i < fields[field].length; i++) {
                    MessageContactValue contact = new MessageContactValue();
                    contact.fieldType = field;
                    contact.address = ((jakarta.mail.internet.InternetAddress) fields[field][i]).getAddress();
                    contact.name = ((jakarta.mail.internet.InternetAddress) fields[field][i]).getPersonal();
                    message.addContact(contact);
                }
            }
            List<jakarta.mail.Part> attached = new ArrayList<>();
            attachedParts(mail, attached);
            for (jakarta.mail.Part piece : attached) {
                MessageAttachmentValue attachment = new MessageAttachmentValue();
                attachment.name = piece.getFileName();
                attachment.mimeType = new jakarta.mail.internet.ContentType(piece.getContentType()).getBaseType();
                Uri bytes = app.attachment3.AttachmentUtils.buildUniqueTmpUri(attachment.name, message.accountId);
                try (java.io.InputStream data = piece.getInputStream();
                     java.io.OutputStream out = context.getContentResolver().openOutputStream(bytes)) {
                    attachment.size = data.transferTo(out);
                }
                attachment.downloadedSize = attachment.size;
                attachment.state = 3; // saved: the viewer's row opens it
                attachment.uri = bytes.toString();
                // its content id, which a cid: link in the body names (none: empty)
                String contentId = ((jakarta.mail.internet.MimePart) piece).getContentID();
                attachment.syncData2 = contentId == null ? "" : contentId.replaceAll("^<|>$", "");
                message.addAttachments(java.util.Collections.singletonList(attachment));
            }
            part = textPart(mail, "text/html");
            html = part != null;
            part = html ? part : textPart(mail, "text/plain");
        } catch (java.io.IOException | jakarta.mail.MessagingException | RuntimeException e) {
            return null;
        }
        message.setStateBits(0x40L);
        ContentValues row = new ContentValues();
        // the body is handed as HTML (the EML viewer shows the body file as a page): a plain part
        // converted as the app converts a plain body
        part = part == null ? "" : part.replace("\r\n", "\n");
        row.put("text", html ? part : android.text.Html.toHtml(new android.text.SpannableString(part)));
        MessageBodyValue body = new MessageBodyValue();
        body.bodyType = 0;
        body.bodyUri = context.getContentResolver().insert(BODIES, row).toString();
        message.addBody(body);
        return message;
    }

    /** The text of the first part of the given type not given as an attachment, the part itself or one in its multiparts; null where none. */
    private static String textPart(jakarta.mail.Part part, String type) throws java.io.IOException, jakarta.mail.MessagingException {
        if (part.isMimeType(type) && !jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            return part.getContent().toString();
        }
        if (part.isMimeType("multipart/*")) {
            jakarta.mail.Multipart parts = (jakarta.mail.Multipart) part.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                String text = textPart(parts.getBodyPart(i), type);
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** The parts given as attachments (Content-Disposition: attachment): the part itself, or those in its multiparts. */
    private static void attachedParts(jakarta.mail.Part part, List<jakarta.mail.Part> found) throws java.io.IOException, jakarta.mail.MessagingException {
        if (jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            found.add(part);
        } else if (part.isMimeType("multipart/*")) {
            jakarta.mail.Multipart parts = (jakarta.mail.Multipart) part.getContent();
            for (int i = 0; i < parts.getCount(); i++) {
                attachedParts(parts.getBodyPart(i), found);
            }
        }
    }

    /**
     * A remote search: the account's messages (in the source folder, when one is given) whose
     * fields named by search_field (1 all, 2 sender, 0x20 subject, 0x40 body) hold the text, newest
     * first, a page of them (limit, offset) written as rows of the search folder (dst_folder_id)
     * in the search provider (a match not in the data graph becomes its item, fetched); the folder
     * is marked searching (state 1), then done (state 0) with the result count in sync5.
     */
    private String search(long account, MessageFilter filter) {
        Map<String, Object> criteria = new HashMap<>();
        for (MessageFilter.Criterion criterion : filter.criteria) {
            criteria.put(criterion.column, criterion instanceof MessageFilter.NumberCriterion
                    ? ((MessageFilter.NumberCriterion) criterion).values[0] : ((MessageFilter.StringCriterion) criterion).values[0]);
        }
        String folder = String.valueOf(criteria.get("dst_folder_id"));
        Uri folderRow = Uri.withAppendedPath(FolderContract.Folder.CONTENT_URI, folder);
        ContentValues state = new ContentValues();
        state.put("state", 1);
        context.getContentResolver().update(folderRow, state, null, null);

        long fields = (Long) criteria.get("search_field");
        List<String> matches = new ArrayList<>();
        for (String[] field : new String[][]{{"2", "sender"}, {"32", "subject"}, {"64", "body_preview"}}) {
            if ((fields & 1) != 0 || (fields & Long.parseLong(field[0])) != 0) {
                matches.add(field[1] + " LIKE ?");
            }
        }
        List<String> args = new ArrayList<>();
        String where = "account_id = ? AND (" + String.join(" OR ", matches) + ")";
        args.add(String.valueOf(account));
        for (int i = 0; i < matches.size(); i++) {
            args.add("%" + criteria.get("_text") + "%");
        }
        long source = (Long) criteria.get("src_folder_id");
        if (source >= 0) {
            where += " AND folder_id = ?";
            args.add(String.valueOf(source));
        }
        if (criteria.containsKey("end_date")) {
            where += " AND timestamp < ?";
            args.add(String.valueOf(criteria.get("end_date")));
        }
        int count = 0;
        try (Cursor c = context.getContentResolver().query(MESSAGES.buildUpon()
                        .appendQueryParameter("limit", criteria.get("offset") + "," + criteria.get("limit")).build(),
                new String[]{"_id", "sender", "subject", "timestamp", "state", "mime_type"}, where,
                args.toArray(new String[0]), "timestamp DESC")) {
            while (c != null && c.moveToNext()) {
                ContentValues row = new ContentValues();
                row.put("account_id", account);
                row.put("duid", c.getLong(0));
                row.put("uri", ContentUris.withAppendedId(MESSAGES, c.getLong(0)).toString());
                row.put("mime_type", c.isNull(5) ? "vnd.android.cursor.item/vnd.bb.email-message" : c.getString(5));
                row.put("primary_text", c.getString(1));
                row.put("secondary_text", c.getString(2));
                row.put("timestamp", c.getLong(3));
                row.put("state", c.getLong(4));
                // a match the device does not hold yet is fetched: it becomes an item of the data graph
                if (!EmailViewUtils.isUriInProvider(context, row.getAsString("uri"))) {
                    context.getContentResolver().insert(DataGraphUris.ENTITY_URI, row);
                }
                row.put("folder_id", folder);
                context.getContentResolver().insert(SEARCH_RESULTS, row);
                count++;
            }
        }
        state.put("state", 0);
        state.put("sync5", String.valueOf(count));
        context.getContentResolver().update(folderRow, state, null, null);
        return SEARCH_RESULTS.buildUpon().appendQueryParameter("remote_search_folder_id", folder).build().toString();
    }

    /**
     * Sends or saves (a draft: state bit 0) the message. A draft saved again is saved in place, under
     * the id of the draft it was written in (named by its sync1); the sent message replaces that
     * draft and is no draft.
     */
    String sendOrSave(MessageValue outgoing, String folder, boolean draft) {
        if (outgoing == null) {
            return null;
        }
        long writtenIn = -1;
        if (outgoing.sync1Value != null && outgoing.sync1Value.matches("\\d+")) {
            try (Cursor c = context.getContentResolver().query(row(outgoing.sync1Value), new String[]{"_id"},
                    "state & 1 = 1", null, null)) {
                writtenIn = c != null && c.moveToFirst() ? c.getLong(0) : -1;
            }
        }
        if (draft) {
            outgoing.setStateBits(1L); // MessageValue.isStateBit0
            if (writtenIn > 0) {
                outgoing.id = writtenIn;
            }
        } else {
            outgoing.clearStateBits(1L);
            if (writtenIn > 0) {
                context.getContentResolver().delete(row(outgoing.sync1Value), null, null);
                deleteParts(writtenIn, true);
            }
        }
        return store(outgoing, folder);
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
        // a row of the companion names itself, as an email message unless it says otherwise
        ContentValues self = new ContentValues();
        self.put("entity_uri", row.toString());
        if (message.mimeType == null) {
            self.put("mime_type", EmailMenuProvider.MIME_TYPES[0]);
        }
        context.getContentResolver().update(row, self, null, null);
        for (MessageBodyValue body : message.getBodies()) {
            ContentValues part = body.toContentValues(true);
            part.put("text", MessageBodies.text(context, body.bodyUri));
            insertPart(BODIES, part, id);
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
