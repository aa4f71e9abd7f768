/*
 * Stand-in for the companion's secure messaging service
 * (com.garrobex.security.secureemail.service.SecureEmailMessagingService, the binder that
 * app/security/SecureMessageService talks to): sends, replies, forwards and saves drafts of
 * secure messages in the stand-in's message store, as the messaging service does, and keeps each
 * one's chosen encoding in the secure message provider's drafts table (message_id,
 * message_encoding), where the compose screen reads a draft's encoding. The calls follow the
 * transaction codes and parcel order of SecureMessagingService.Stub's proxy.
 */
package stubs.companion;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import com.garrobex.security.secureemail.client.message.service.SecureMessageValue;

import app.provider2.DraftMessagesContract;

public class SecureMessagingBinder extends Binder {
    static final String DESCRIPTOR = "com.garrobex.security.secureemail.client.message.service.ISecureMessagingService";

    private final MessagingBinder messaging;
    private final Context context;

    SecureMessagingBinder(Context context, MessagingBinder messaging) {
        this.context = context;
        this.messaging = messaging;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(DESCRIPTOR);
        if (code < 2 || code > 5) {
            reply.writeException(new UnsupportedOperationException("secure messaging stand-in: call " + code));
            return true;
        }
        data.readLong();
        if (code == 4 || code == 5) { // reply or forward: the original's URI; the message carries its reference
            data.readString();
        }
        SecureMessageValue message = data.readInt() != 0 ? SecureMessageValue.CREATOR.createFromParcel(data) : null;
        // send (2), reply (4) and forward (5) go out; save (3) keeps a draft
        String stored = message == null ? null : messaging.sendOrSave(message, null, code == 3);
        if (stored != null) {
            ContentValues encoding = new ContentValues();
            encoding.put("message_id", ContentUris.parseId(Uri.parse(stored)));
            encoding.put("message_encoding", message.encoding);
            // a draft saved in place keeps one row
            context.getContentResolver().delete(DraftMessagesContract.CONTENT_URI, "message_id = ?",
                    new String[]{encoding.getAsString("message_id")});
            context.getContentResolver().insert(DraftMessagesContract.CONTENT_URI, encoding);
        }
        reply.writeNoException();
        reply.writeString(stored);
        reply.writeInt(0); // no ServiceResult follows
        return true;
    }
}
