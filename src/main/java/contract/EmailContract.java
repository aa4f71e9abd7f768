package contract;

import android.net.Uri;

/**
 * The email part of the account registry: the mime types each account sends and views.
 */
public final class EmailContract {

    private EmailContract() {
    }

    public static final class AccountMimeType {
        public static final Uri CONTENT_URI =
                Uri.parse("content://com.garrobex.unified.account.registry/accountmimetype");
    }
}
