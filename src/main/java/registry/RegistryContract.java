package registry;

import android.net.Uri;

/**
 * The account registry of the companion app: which mime types each account handles.
 */
public final class RegistryContract {

    public static final class DataUris {
        public static final Uri contentUri = Uri.parse("content://com.garrobex.unified.account.registry/data");
    }
}
