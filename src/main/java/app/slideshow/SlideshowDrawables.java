package app.slideshow;

import com.garrobex.hub.R;

/**
 * Drawables of the permission slide.
 */
public final class SlideshowDrawables {
    public static final int permissionIcon = R.drawable.slideshow_permission_icon;
    public static final int grantedCheck = R.drawable.slideshow_granted_check;
}
