package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class Layouts {
    public static final int attachment_view = R.layout.attachment_view;
}
