/*
 * Provider and notifier URIs, plus the columns for per-account settings.
 */
package app.provider2;

import android.net.Uri;
import android.provider.BaseColumns;

public final class SettingsContract implements BaseColumns {

    public static final Uri NOTIFIER_URI = Uri.parse("content://com.garrobex.securemessage.notifier/settings");
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/settings");

    /**
     * The columns cover default and allowed encodings and S/MIME enablement, forcing and clear
     * signing. They also cover key problem warnings and the signing and encryption keys. Hash
     * algorithms take three columns: the user's selection, the allowed set and the chosen
     * algorithm.
     */
    public static final String[] PROJECTION = {
            "_id",
            "account_id",
            "default_encoding",
            "allowed_encodings",
            "suggest_default_encoding",
            "smime_enabled",
            "smime_forced",
            "smime_send_clear_sign",
            "smime_clear_sign_possible",
            "smime_warn_key_problems",
            "smime_signing_key",
            "smime_encryption_key",
            "user_selected_hash_algorithm",
            "allowed_hash_algorithms",
            "chosen_hash_algorithm"
    };

}
