package provider;

import android.net.Uri;

/**
 * Attachments of calendar events, served by the calendar provider.
 */
public final class EventContract {

    private EventContract() {
    }

    public static final class Attachment {
        public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.unified.calendar.provider/eventattachment");
    }
}
