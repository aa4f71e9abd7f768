/*
 * Loads attachment rows with the platform CursorLoader. The constructor fixes the column list and
 * the attachment content URI under the message authority, passes the caller's selection, arguments
 * and sort order through unchanged, and logs them at debug level.
 */
package attachmentlist;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

import java.util.Arrays;

import provider.AttachmentContract;
import provider.MessageUris;

import app.log.Logger;

public class AttachmentCursorLoader extends CursorLoader {

    /**
     * The cursor's columns come back in this order, so reordering changes the index of every
     * column after the moved one.
     */
    public static final String[] PROJECTION = {
            "_id",
            "name",
            "mime_type",
            "uri",
            "message_id",
            "account_id",
            "flags",
            "size",
            "downloaded_size",
            "state",
            "sender",
            "message_timestamp",
            "message_subject"
    };

    public AttachmentCursorLoader(final Context context, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        super(context);

        Uri uri = MessageUris.withMessageAuthority(AttachmentContract.AttachmentColumns.CONTENT_URI);

        setProjection(PROJECTION);
        setUri(uri);

        setSelection(selection);
        setSelectionArgs(selectionArgs);
        setSortOrder(sortOrder);

        // Arrays.toString prints a null selectionArgs as the text null, so these log calls also
        // work when no arguments are given.
        Logger.debug("HubAttachmentLoader", "Loader: Selection = %s", selection);
        Logger.debug("HubAttachmentLoader", "Loader: SelectionArgs = %s",
                Arrays.toString(selectionArgs));
        Logger.debug("HubAttachmentLoader", "Loader: SortOrder = %s", sortOrder);
    }
}
