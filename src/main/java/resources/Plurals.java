package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Plurals {
    public static final int attachment_count = R.plurals.attachment_count;
}
