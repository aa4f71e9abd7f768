package com.garrobex.widget.tags;

import com.garrobex.hub.R;

/**
 * Drawable resources of the tags fields.
 */
public final class DrawableIds {
    public static final int tag_background = R.drawable.tags_tag_background;
    public static final int tag_background_deletable = R.drawable.tags_tag_background_deletable;
    public static final int defaultIcon = R.drawable.tags_tag_background;
    public static final int deletableIcon = R.drawable.tags_tag_background_deletable;
    public static final int invalidAddressIcon = R.drawable.tags_invalid_address;
    public static final int unsupportedAddressIcon = R.drawable.tags_unsupported_address;
    public static final int detail_view_light_background = R.drawable.tags_detail_light_background;
    public static final int strip_background = R.drawable.tags_strip_background;
    public static final int strip_background_highlighted = R.drawable.tags_strip_background_highlighted;
    public static final int default_contact_photo = R.drawable.tags_contact_photo;
    public static final int placeholder_avatar = R.drawable.tags_contact_photo;
}
