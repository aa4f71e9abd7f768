/*
 * Declares only the provider and notifier URIs for message bodies; any columns come from the
 * inherited AttachmentContract2.BodyProjection.
 */
package app.provider2;

import android.net.Uri;

import provider.AttachmentContract2;

public final class MessageBodyContract extends AttachmentContract2.BodyProjection {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/messagebody");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/messagebody");
}
