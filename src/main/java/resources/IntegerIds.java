package resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class IntegerIds {
    public static final int fade_in_duration = R.integer.fade_in_duration;
}
