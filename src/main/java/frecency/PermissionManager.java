package frecency;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the frecency (frequency and recency) of the contacts the user sent to, as the companion
 * app's data graph keeps it, for one intent action and type.
 */
public final class PermissionManager {
    private static final Uri FRECENCY = Uri.parse("content://com.garrobex.datagraph.provider/frecency");

    /**
     * Highest scores first; null when the provider is not there.
     */
    public static Cursor queryFrecency(Context context, String action, String type) {
        return context.getContentResolver().query(FRECENCY, null, "intent_action = ? AND intent_type = ?",
                new String[] {action, type == null ? "" : type}, "frecency_score DESC");
    }
}
