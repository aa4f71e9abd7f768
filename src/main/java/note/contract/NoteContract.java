package note.contract;

import android.net.Uri;

/**
 * URIs and projections of the note content provider.
 */
public final class NoteContract {

    /**
     * Base URI for note content.
     */
    public static final Uri BASE_URI = Uri.parse("content://com.garrobex.note.provider");

    /**
     * URI to access the note table.
     */
    public static final Uri NOTE_URI = Uri.parse("content://com.garrobex.note.provider/note");

    /**
     * A projection containing only the _id column.
     */
    public static final String[] ID_PROJECTION = {
            "_id",
    };

    /**
     * Columns of a note without the sync columns.
     */
    public static final String[] NOTE_PROJECTION = {
            "_id",
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "subject",
            "messageClass",
            "lastModifiedDate",
            "creationDate",
            "body",
            "tags",
            "bodyType",
    };

    /**
     * Columns of a note including the sync columns.
     */
    public static final String[] NOTE_FULL_PROJECTION = {
            "_id",
            "syncServerId",
            "dirty",
            "deleted",
            "accountKey",
            "mailboxKey",
            "subject",
            "messageClass",
            "lastModifiedDate",
            "creationDate",
            "body",
            "tags",
            "bodyType",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5",
    };
}
