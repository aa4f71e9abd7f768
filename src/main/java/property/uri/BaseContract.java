package property.uri;

import android.net.Uri;

/**
 * Base URI of the task provider, as NoteContract.BASE_URI is the note provider's.
 */
public final class BaseContract {

    public static final Uri BASE_URI = Uri.parse("content://com.garrobex.task.provider");

    private BaseContract() {
    }
}
