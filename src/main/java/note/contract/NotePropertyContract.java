package note.contract;

import android.net.Uri;

/**
 * URI of the property table of the note provider.
 */
public final class NotePropertyContract {

    /**
     * URI to access the property table.
     */
    public static final Uri PROPERTY_URI = NoteContract.BASE_URI.buildUpon().appendPath("property").build();
}
