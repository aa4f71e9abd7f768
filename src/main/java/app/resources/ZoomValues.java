package app.resources;

import com.garrobex.hub.R;

/**
 * Resource ids of the app's own resources, by the names the callers use.
 */
public final class ZoomValues {
    public static final int denominator = R.integer.zoom_denominator;
    public static final int numerator = R.integer.zoom_numerator;
}
