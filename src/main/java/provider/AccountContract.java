package provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the account provider: accounts, their settings (attribute rows keyed by account)
 * and the global attributes. Several callers name the same URI or projection differently; each
 * name points at the one value.
 */
public final class AccountContract {

    public static final String AUTHORITY = "com.garrobex.account.provider";

    /**
     * scheme is Uri.scheme://Uri.AUTHORITY/Uri.PATH
     */
    public static final Uri ACCOUNT_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/account");

    /**
     * Type of an ACTION_INSERT that starts account setup.
     */
    public static final String ACCOUNT_TYPE = "vnd.android.cursor.dir/vnd.bb.account";

    private AccountContract() {
    }

    public static class AccountColumns implements BaseColumns {
        public static final Uri CONTENT_URI = ACCOUNT_CONTENT_URI;
        public static final Uri contentUri = CONTENT_URI;
        public static final Uri uri = CONTENT_URI;
        public static final Uri URI_PATH = CONTENT_URI;
        public static final Uri ACCOUNT_URI = CONTENT_URI;
        /**
         * The lock state is asked with ContentResolver.call on the account provider.
         */
        public static final Uri LOCK_STATUS_URI = CONTENT_URI;
        public static final String CONTENT_TYPE = ACCOUNT_TYPE;
        public static final String MIME_TYPE = ACCOUNT_TYPE;

        /**
         * The columns AccountValue, Account2 and the notification account cache read by name.
         */
        public static final String[] PROJECTION = {
                _ID,
                "display_name",
                "name",
                "type",
                "cp_authority",
                "package_name",
                "application_name",
                "description",
                "status",
                "capabilities",
                "application_icon",
                "application_icon_res_name",
                "color",
                "profile_id",
                "local_acct_id",
                "show_splat",
                "automatic_add_addresses_field_type",
                "automatic_add_addresses_list"
        };
        public static final String[] projection = PROJECTION;
        public static final String[] DEFAULT_PROJECTION = PROJECTION;
        public static final String[] ID_PROJECTION = {_ID};
        /**
         * Column 0 is the row id, column 1 the observed value (the account colour).
         */
        public static final String[] ID_VALUE_PROJECTION = {_ID, "color"};
    }

    public static final class Account extends AccountColumns {
        public static final Uri CONTENT_URI = ACCOUNT_CONTENT_URI;
        public static final String CONTENT_TYPE = ACCOUNT_TYPE;
    }

    public static final class AccountValue extends AccountColumns {
    }

    public static final class Type {
        public static final String TYPE = ACCOUNT_TYPE;
    }

    /**
     * Per-account settings: one row per (account_key, pim_type, name) with its value.
     */
    public static final class AccountSettingsUris implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/accountattribute");
        public static final Uri contentUri = CONTENT_URI;
        public static final Uri URI = CONTENT_URI;
        public static final Uri uri = CONTENT_URI;
        public static final String[] PROJECTION = {_ID, "account_key", "pim_type", "name", "value"};
        public static final String[] projection = PROJECTION;
    }

    public static final class GlobalAttribute implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/globalattribute");
        public static final String[] PROJECTION = {_ID, "name", "value"};
    }
}
